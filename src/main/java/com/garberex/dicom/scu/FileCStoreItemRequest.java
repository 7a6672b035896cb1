package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.Jdt;
import com.garberex.log.JdtLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * De C-Store Item request. Bevat de info over de request en levert de data in
 * de vorm van een dicomobject. noodw. om dicomobjecten te laden van een item
 * request of weer te geven.
 *  
 */

public class FileCStoreItemRequest extends AbstractCStoreItemRequest {
	
	private File file;
	private boolean initialized = false;
	private static final JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(FileCStoreItemRequest.class);

	/**
	 * Constructor.
	 * @param file
	 * 			De meegegeven file.
	 */
    public FileCStoreItemRequest(File file) {
        // The absolute path is the name of this request; the UIDs stay null until checkInitialized
        // runs.
        super(null, null, null, file.getAbsolutePath());
        this.file = file;
    }

    public DicomObject readDicomObject() throws DicomException, IOException {
        DicomReader dicomReader = new DicomReader();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // The whole file is read again for each call. Nothing is cached, unlike the meta
            // information.
            return dicomReader.read(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

    }

    /**
     * lengte opvragen van het request.
     */
    public long getSize() {
        // The size is the length of the file on disk, not the encoded size of the dataset. It is 0
        // if the file does not exist.
        return file.length();
    }
    
    public String getSopClass() {
        checkInitialized();
        return super.getSopClass();
    }
    
    public String getSopInstanceUID() {
        checkInitialized();
        return super.getSopInstanceUID();
    }
    
    public Status getStatus() {
        checkInitialized();
        return super.getStatus();
    }
    
    public Throwable getThrowable() {
        checkInitialized();
        return super.getThrowable();
    }
    
    public String getTransferSyntax() {
        checkInitialized();
        return super.getTransferSyntax();
    }

    /**
     * Leest eenmalig de gegevens uit de file meta information van het bestand
     * (29 = sop class uid, 30 = sop instance uid, 31 = transfer syntax uid).
     */
    private void checkInitialized() {
        // This runs only once. Read or parse failures are recorded in status and throwable instead
        // of being thrown from the getters.
        if (initialized) return;
        
        
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            // The mark lets the stream be reset after the Part 10 check. It stays valid only if
            // that check reads at most 150 bytes.
            inputStream.mark(150);
            // DicomReader maken en nakijken of file DICOM part 10 is
            DicomReader dicomReader = new DicomReader();
            // A file that is not Part 10 gets status NODICOM and is not parsed; its UIDs stay
            // null.
            if (dicomReader.checkIfDicomFile(inputStream)) {
                // objectstream terugkeren in dezelfde toestand als voordien
                inputStream.reset();
                // als file DICOM part 10 formaat is, de File Meta Information
                // parsen
                DicomObject dataset = dicomReader.read(inputStream, false);
                DicomObject fileMetaInfo = dataset.getFileMetaInformation();
        
              //  is de Fileinfor in orde, .. 
                if(fileMetaInfo==null){
                	throw new DicomException("not a dicom part 10 file");
                }
                
                if (fileMetaInfo.getSize(31) <= 0) 
                	throw new DicomException("Transfer Syntax missing in file meta information");
                transferSyntax = fileMetaInfo.getString(31, 0);
                
                if (fileMetaInfo.getSize(29) <= 0) 
                	throw new DicomException("SOP Class UID missing in file meta information"); 
                sopClass = fileMetaInfo.getString(29, 0);
                
                if (fileMetaInfo.getSize(30) <= 0)
                	throw new DicomException("SOP Instance UID missing in file meta information");
                sopInstanceUID = fileMetaInfo.getString(30, 0);
            } else {
                this.setStatus(NODICOM);
            }
        } catch (IOException e) {
            this.setStatus(EXCEPTION);
            this.setThrowable(e);

        } catch (DicomException e) {
            this.setStatus(EXCEPTION);
            this.setThrowable(e);
        } finally {
            // Initialization is marked done even after a failure, and the stream is always closed.
            initialized = true;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

	public File getFile() {
		return file;
	}
}
