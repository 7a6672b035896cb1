/*
 * Loads images from a directory into an in-memory RAM image database. installImage splits its
 * argument into a database name and a directory path, then registers RAMSessionFactory under
 * "ram". It then opens a file-based DMSession on the path, fetches every series there and installs
 * each series image into a new RAMImageDB. The class is a singleton, and each call replaces
 * ramImgDB.
 */
package com.ge.med.terra.tap.dm.ram;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

import java.util.logging.Logger;

/*This class will install images from the directory given in the ramDB argument.
* it makes use of DM to fetch the images.
*/
public class RamImageInstaller {
    
    private static final Logger LOGGER = Logger.getLogger(RamImageInstaller.class.getName());

    private static RamImageInstaller installer = new RamImageInstaller();
    private RAMImageDB ramImgDB;
    
    private RamImageInstaller(){
    }
    
    public static RamImageInstaller getInstance(){
        return installer;
    }
    
    public void installImage(String ramDB){
        LOGGER.info("ramDB = " +ramDB);
        String dbName = "";
        String dbPath = "";
        
        DMObject[] patDmos;
        
        // The argument must be a name and a path separated by one comma. For example, "db1,
        // imgdir" gives dbName "db1" and dbPath "imgdir". Any other shape only logs a message, and
        // both values keep their initial strings.
        String ramDbSplit[] = ramDB.split(",");

        if (ramDbSplit.length == 2 && ramDbSplit[0].length() > 0 && ramDbSplit[1].length() > 0) {
            dbName = ramDbSplit[0].trim();
            dbPath = ramDbSplit[1].trim();
            LOGGER.info("Ram DB : " + dbName + "  [" + dbPath + "]");
        } else {
            LOGGER.info("Invalid argument for ram.db . Use argument as ram.db,'Location of images to be installed in RamDB. \n See documentation for install API in RamImageInstaller' ");
        }
        
        ramImgDB = new RAMImageDB(dbName);
        DMSession.insertSession("ram", new RAMSessionFactory());
        DMSession fileSession = new DMSession(new String[]{"file",dbPath});
     
        patDmos = fileSession.getRelated("series");      // Fetch all series from dbPath.
        for(int j=0;j<patDmos.length;j++){
            XjImage imgs[] = patDmos[j].getImages(null);
            for(int i=0; i<imgs.length;i++){
                ramImgDB.install(imgs[i]);
            }
        }
    }
}
