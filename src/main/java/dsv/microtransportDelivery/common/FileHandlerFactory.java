/*
 * Owns a cache directory that is created on construction, and hands out FileHandlers that write
 * into it by id. delete and getFile resolve the same cacheDir/id path.
 */
package dsv.microtransportDelivery.common;

import java.io.File;

public class FileHandlerFactory {
    private String mCacheDir;

    public FileHandlerFactory(String cacheDir) {
        mCacheDir = cacheDir;
        init();
    }

    private void init() {
        File cacheDir = new File(mCacheDir);
        // An existing directory is left as it is.
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    public FileHandler newFileHandler(String id) {
        return new FileHandler(mCacheDir, id);
    }

    public void delete(String id){
        File file = new File(mCacheDir + "/" + id);
        if(file.exists()){
            file.delete();
        }
    }

    public File getFile(String id){
        File file = new File(getFileName(id));
        if(file.exists()){
            return file;
        }else{
            // Null means no file exists yet for that id.
            return null;
        }
    }

    public String getFileName(String id){
        return mCacheDir + "/" + id;
    }
}
