package dsv.microtransportDelivery.common;

import java.io.File;

public class FileHandlerFactory {
    private String mCacheDir;

    public FileHandlerFactory(String cacheDir) {
        mCacheDir = cacheDir;
        init();
    }

    private void init() {
        File mkCache = new File(mCacheDir);
        if (!mkCache.exists()) {
            mkCache.mkdir();
        }
    }

    public FileHandler newFileHandler(String id) {
        return new FileHandler(mCacheDir, id);
    }

    public void delete(String id){
        String location0 = mCacheDir + "/" + id;
        File temp = new File(location0);
        if(temp.exists()){
            temp.delete();
        }
    }

    public File getFile(String id){
        String location0 = getFileName(id);
        File thumbnail = new File(location0);
        if(thumbnail.exists()){
            return thumbnail;
        }else{
            return null;
        }
    }

    public String getFileName(String id){
        String location = mCacheDir + "/" + id;
        return location;
    }
}
