package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.DumpUtils;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.ResponsePolicy;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.impl.BasicMultiCStoreSCU;
import com.garberex.log.JdtLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Factory die C-STORE SCU's aanmaakt en C-STORE opdrachten uitvoert.
 */

public class CStoreSCUFactory extends SCUFactory {

    protected static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
            CStoreSCUFactory.class);

    /*
     * argumenten: host, poort, calling AE, called AE, bestandsnaam
     */

    public static void main(String args[]) {
        try {
            log.debug("Trispark JDT Version: " + Jdt.getVersion() + "("
                    + Jdt.getBuild() + ")");
            
            // Arguments are positional: host, port, calling AE, called AE, file name. Fewer than
            // five or a non-numeric port throws, and the catch below only reports it.
            CStoreSCUFactory.executeCStore(args[0], Integer.parseInt(args[1]),
                    args[2], args[3], args[4]);
            
        } catch (Throwable t) {
            // Everything thrown, errors included, is printed to stdout and logged, so main always
            // returns normally and no exit status tells callers it failed.
            t.printStackTrace(System.out);
            log.error("Exception while executing C-STORE: " + t, t);
        }
    }

    /**
     * executeCStore.
     * 
     * @param host
     *            [IN] hostname.
     * @param port
     *            [IN] poortnummer.
     * @param callingAE
     *            [IN] calling AE.
     * @param calledAE
     *            [IN] called AE.
     * @param file
     *            [IN] filename.
     * @return Command, het antwoord op de dienst.
     * @throws SCUException
     * @throws DicomException
     * @throws IOException
     */

    public static Command executeCStore(String host, int port, String callingAE, String calledAE,
            String file) throws SCUException,
            DicomException, IOException {

        // eerst moet een dicomobject gemaakt worden
        FileInputStream fin = new FileInputStream(file);
        DicomReader dcmReader = new DicomReader();
        // The file is read whole before the association opens, so a file that cannot be parsed
        // fails without any network traffic.
        DicomObject dataset = dcmReader.read(fin, true);
        fin.close();

        // dump van de dataset bij debug logging
        if (log.isDebugEnabled()) {
            DumpUtils dmpUtils = new DumpUtils(true, false);
            StringBuffer sb = new StringBuffer();
            dmpUtils.dump(dataset, sb);
            log.debug("DUMP DICOMFILE:");
            log.debug("\r\n" + sb.toString());
        }

        // controle van de file meta information (31 = transfer syntax uid)
        DicomObject meta = dataset.getFileMetaInformation();
        // The transfer syntax of the dataset is taken from the file meta information, so datasets
        // without Part 10 meta information cannot be sent this way.
        if (meta == null)
            throw new SCUException("No file meta information");
        String s = meta.getString(31, 0);
        if (s == null)
            throw new SCUException(
                    "No specified transfer syntax in file meta information");

        TransferSyntaxUID transferSyntaxUID = null;
        try {
            // The cast assumes the registry returns a TransferSyntaxUID for this string. A UID
            // known to the registry but of another kind fails with ClassCastException, not
            // SCUException.
            transferSyntaxUID = (TransferSyntaxUID) UID.getUIDEntry(s);
        } catch (UnknownUIDException ex) {
            throw new SCUException(
                    "Unknown transfer syntax in file meta information: '" + s
                            + "'");
        }
        // The association offers exactly this transfer syntax, the one the file was stored in, so
        // no conversion is done before sending.
        return executeCStore(host, port, callingAE, calledAE,dataset,transferSyntaxUID);
    }
    
    /**
     * C-STORE
     * 
     * @param host
     *            [IN] hostname.
     * @param port
     *            [IN] poortnummer.
     * @param callingAE
     *            [IN] calling AE.
     * @param calledAE
     *            [IN] called AE.
     * @param dataset
     *            [IN] de te versturen dicomdataset.
     * @param transferSyntaxUID
     *            [IN] de transfer syntax.
     * @return Command, het antwoord op de dienst.
     * @throws SCUException
     * @throws IOException
     */

    public static Command executeCStore(String host, int port, String callingAE,
            String calledAE, DicomObject dataset, TransferSyntaxUID transferSyntaxUID)
            throws SCUException, IOException {

        try {
            // Bepalen van de 2 uid voor de sopclass
            String sopClass = dataset.getString(62, 0);
            // The return value is discarded; only the SOP class found above is used to build the
            // association.
            dataset.getString(63, 0);

            // maakt een verwijz naar de waarde uid
            SOPClassUID sopClassUID = null;
            try {
                // An unknown SOP class, or a missing one, stops the store before any socket is
                // opened.
                sopClassUID = (SOPClassUID) UID.getUIDEntry(sopClass);
            } catch (UnknownUIDException ex) {
                log.error("UnknownUIDException while executing C-STORE", ex);
                throw new SCUException(
                        "UnknownUIDException while executing C-STORE: " + ex, ex);
            }

            // aanmaak van de cStoreSCU
            CStoreSCU cStoreSCU = CStoreSCUFactory.createCStoreSCU(host, port, callingAE,
                    calledAE, sopClassUID, transferSyntaxUID);
            // executeren...
            Command cmd = cStoreSCU.cstore(dataset, 0);
            // associatie vrijgeven
            CStoreSCUFactory.release(cStoreSCU.getAssociationIO());
            // return het geheel
            return cmd;
        } catch (DicomException ex) {
            // DicomException is wrapped in SCUException, so callers of this overload only see
            // SCUException and IOException.
            log.error("DicomException while executing C-STORE: " + ex, ex);
            throw new SCUException(
                    "DicomException while executing C-STORE: " + ex, ex);
        }

    }

     /**
     * createCStoreSCU.
     * 
     * @param host
     *            , hostname.
     * @param port
     *            , portnummer van de c-store SCU service.
     * @param callingAE
     *            ,
     * @param calledAE
     * @param sopClassUID
     *            , nodig om de sopclass bekend te maken.
     * @param transferSyntaxUID
     *            , nodig om de sintax van de transfer bekend te maken.
     * @throws SCUException
     * @throws IOException
     * @return CStoreSCU
     */

    public static CStoreSCU createCStoreSCU(String host, int port, String callingAE,
            String calledAE, SOPClassUID sopClassUID,
            TransferSyntaxUID transferSyntaxUID) throws SCUException,
            IOException {

        // Bepalen van het soket voor de connectie
        Socket socket = new Socket(host, port);

        // The socket is handed over to the association. If negotiation fails it is not closed
        // here.
        return createCStoreSCU(socket, callingAE, calledAE, sopClassUID,
                transferSyntaxUID);

    }
    
    /**
     * createCStoreSCU.
     * 
     * @param socket
     *            , het soket voor de connectie.
     * @param callingAE
     *            , een string, de calling AE.
     * @param calledAE
     *            , een string, de called AE.
     * @param sopClassUID
     *            , nodig om de sopclass bekend te maken.
     * @param transferSyntaxUID
     *           , nodig om de sintax van de transfer bekend te maken.
     * @throws SCUException
     * @throws IOException
     * @return CStoreSCU
     */

    public static CStoreSCU createCStoreSCU(Socket socket, String callingAE, String calledAE,
            SOPClassUID sopClassUID, TransferSyntaxUID transferSyntaxUID)
            throws SCUException, IOException {

        AssociationIO associationIO = new AssociationIO(
                socket.getInputStream(), socket.getOutputStream());

        // Execute Association
        // nieuw request pdu object aanmaken voor een try to connect
        Request request = new Request();
        request.setCalledTitle(calledAE);
        request.setCallingTitle(callingAE);
        try {
            // One presentation context with id 1 is proposed, offering only the given transfer
            // syntax. The returned CStoreSCU uses the same id 1.
            request.addPresentationContext(1, sopClassUID.getConstant(),
                    new int[] { transferSyntaxUID.getConstant() });
        } catch (IllegalValueException ex) {
            log
                    .error("IllegalValueException while adding presentation context: "
                            + ex, ex);
            throw new SCUException(
                    "IllegalValueException while adding presentation context: "
                            + ex, ex);
        }
        // 0x8000 is 32768 bytes, the largest PDU this side says it will receive.
        request.setMaxPduSize(0x8000);
        log.debug(request);

        // verzenden van de pdu en eventuele errormeldingen capteren
        ULServiceMessage ulServiceMessage = null;
        try {
            // The request is written before any read; the peer answers only after it has a full
            // association request.
            associationIO.write(request);
        } catch (DicomException ex) {
            log.error("DicomException while writing Association Request: "
                    + ex, ex);
            throw new SCUException(
                    "DicomException while writing Association Request: " + ex,
                    ex);
        }

        // ontvangen van de Acknowledge en evt. errormeldingen capteren
        // deze kan al dan niet positief zijn
        try {
            ulServiceMessage = associationIO.read();
        } catch (DicomException ex) {
            log
                    .error("DicomException while reading Association Response: "
                            + ex, ex);
            throw new SCUException(
                    "DicomException while writing Association Response: " + ex,
                    ex);
        }
        log.debug(ulServiceMessage);


        // The message type codes handled are 1002 acknowledge, 1003 reject and 1007 abort. Any
        // other message ends the attempt with an SCUException.
        switch (ulServiceMessage.getMessageType()) {

        case 1002: // acknowledge
            int result;
            try {
                // An acknowledge alone is not enough; the result for our own abstract syntax is
                // checked, because the peer may accept the association and still refuse the
                // context.
                result = ResponsePolicy.getResultForAbstractSyntax(request,
                        (Acknowledge) ulServiceMessage, sopClassUID
                                .getConstant());
            } catch (IllegalValueException ex) {
                log
                        .error(
                                "IllegalValueException while calling getResultForAbstractSyntax: "
                                        + ex, ex);
                // Unlike the other wrappers, this one does not pass on the cause.
                throw new SCUException(
                        "IllegalValueException while calling getResultForAbstractSyntax: "
                                + ex);
            }

            // 0 = presentation context aanvaard
            if (result != 0) {
                throw new SCUException(
                        "association acknowledge received but presentation context not accepted");
            }

            break;
        case 1003: // associate reject
            log.error("association reject received: " + ulServiceMessage);
            throw new SCUException("association reject received: "
                    + ulServiceMessage);

        case 1007: // abort
            log.error("abort received: " + ulServiceMessage);
            throw new SCUException("abort received: " + ulServiceMessage);
        default:
            log.error("unexpected pdu received: " + ulServiceMessage);
            throw new SCUException("unexpected pdu received: "
                    + ulServiceMessage);

        }
        // This is only reached after an accepted presentation context; every other path throws.
        return new CStoreSCU(associationIO, 1, sopClassUID);

    }
    
    
    public static MultiCStoreSCU createMultiCStoreSCU(String host, int port,
            String calledAETitle, String localAETitle, File file,
            boolean recurse) {
        return createMultiCStoreSCU(host, port, calledAETitle, localAETitle,
                new File[] { file }, recurse);
    }

    public static MultiCStoreSCU createMultiCStoreSCU(String host, int port,
            String calledAETitle, String localAETitle, File[] files,
            boolean recurse) {
        // Files from all roots go into one list, in the order the roots are given, so item order
        // is the order of sending.
        List fileList = new ArrayList();
        for (int i = 0; i < files.length; i++) {
            fileList = getInputFiles(fileList, files[i], recurse);
        }

        CStoreItemRequest[] itemRequests =
                new CStoreItemRequest[fileList.size()];
        for (int i = 0; i < fileList.size(); i++) {
            itemRequests[i] = new FileCStoreItemRequest((File) fileList.get(i));
        }

        return createMultiCStoreSCU(host, port, calledAETitle, localAETitle,
                itemRequests);
    }

    public static MultiCStoreSCU createMultiCStoreSCU(String host, int port,
            String calledAETitle, String localAETitle, DicomObject dataset) {
        return createMultiCStoreSCU(host, port, calledAETitle, localAETitle,
                new DicomObject[] { dataset });
    }

    public static MultiCStoreSCU createMultiCStoreSCU(String host, int port,
            String calledAETitle, String localAETitle, DicomObject[] datasets) {
        CStoreItemRequest[] itemRequests =
                new CStoreItemRequest[datasets.length];
        for (int i = 0; i < datasets.length; i++) {
            itemRequests[i] = new DatasetCStoreItemRequest(datasets[i]);
        }

        return createMultiCStoreSCU(host, port, calledAETitle, localAETitle,
                itemRequests);
    }

    public static MultiCStoreSCU createMultiCStoreSCU(String host, int port,
            String calledAETitle, String localAETitle,
            CStoreItemRequest[] itemRequests) {
        // No connection is made here; host and AE titles are only handed to the returned SCU.
        return new BasicMultiCStoreSCU(host, port, calledAETitle, localAETitle,
                itemRequests);
    }

    /**
     * Doet een top-down search van inputfiles, bij recurse ook door de mappen
     * heen.
     * 
     * @param list
     *            lijst waaraan de gevonden bestanden toegevoegd worden.
     * @param inputFile
     *            bestand of map.
     * @param recurse
     *            ook mappen doorzoeken.
     * @return de lijst met bestanden.
     */
    private static List getInputFiles(List list, File inputFile, boolean recurse) {
        // A path that is neither a file nor a directory, such as one that does not exist, is
        // skipped silently. A directory is skipped when recurse is false.
        if (inputFile.isFile()) {
            list.add(inputFile);
        } else if (recurse) {
            // listFiles returns null when the directory cannot be read, and sorting null would
            // throw.
            File[] children = inputFile.listFiles();
            if (children == null) {
                return list;
            }
            // alfabetisch sorteren, behalve dat bestanden altijd voor mappen
            // staan
            Arrays.sort(children, new Comparator() {
                // Files sort before directories and names are compared without regard to case, so
                // the files in a folder come before its subfolders. Example: b.dcm, A/, c/ becomes
                // b.dcm, A/, c/.
                public int compare(Object o1, Object o2) {
                    File f1 = (File) o1;
                    File f2 = (File) o2;
                    if (f1.isFile() && f2.isDirectory()) {
                        return -1;
                    } else if (f1.isDirectory() && f2.isFile()) {
                        return 1;
                    } else {
                        return ((File) o1).getName().compareToIgnoreCase(
                                ((File) o2).getName());
                    }
                }
            });
            for (int i = 0; i < children.length; i++) {
                File child = children[i];
                // Recursion is depth-first, so the whole subtree of one folder is listed before
                // its next sibling.
                list = getInputFiles(list, child, recurse);
            }
        }
        return list;
    }
}
