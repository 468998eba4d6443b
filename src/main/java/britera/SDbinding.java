/*
 * Gives file access within a folder on the external storage device "/ext0". If that folder cannot
 * be obtained, roms is null and every method does nothing and returns null or 0. The read and
 * write openers share one open file entity, fe, and close any previous one before opening. Callers
 * call close once they are done with the returned stream. Exceptions are swallowed, so failure
 * shows only as a null stream or a zero result.
 */
package britera;

import com.nttdocomo.device.StorageDevice;
import com.nttdocomo.fs.DoJaStorageService;
import com.nttdocomo.fs.File;
import com.nttdocomo.fs.FileNotAccessibleException;
import com.nttdocomo.fs.Folder;
import com.nttdocomo.io.FileEntity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class SDbinding {

    private Folder roms;
    private FileEntity fe;

	public SDbinding(){
	    try {
			StorageDevice sd = StorageDevice.getInstance("/ext0");
    	    roms = sd.getFolder(DoJaStorageService.getAccessToken(0x00, 0x08));
    	}
    	catch(Exception e){
        	// A null roms disables every later operation.
        	roms  = null;
    	}
		fe = null;
    }

    /**
     * Creates the file and fills it with 256 zero bytes. It uses its own entity and closes it,
     * leaving fe untouched.
     */
    public final void createFile(String filenm){

        FileEntity fe2 = null;
        OutputStream oss = null;
        File  fl;

		if( roms != null ){
        	try {
            	roms.createFile(filenm);
            	fl  = roms.getFile( filenm );
            	// In this class, mode 1 is used for output streams and mode 0 for input streams.
            	fe2 = fl.open(1);
            	oss = fe2.openOutputStream();
            	byte test[] = new byte[256];
				oss.write( test );
            	oss.flush();
            } catch(Exception e){
            } finally{
            	// If opening failed, oss or fe2 is null; the resulting exception is caught here,
            	// so cleanup never throws.
            	try{oss.close();} catch(Exception e){}
            	oss = null;
            	try{fe2.close();}  catch(Exception e){}
            	fe2 = null;
            }

        }
    }

    public final InputStream openInputStream(String filenm){

        InputStream iss = null;
        File  fl;
        long  length;

        // Releases any earlier entity, because fe is reused for this file.
        close();

		if( roms != null ){
			try {
            	fl  = roms.getFile( filenm );
            	length = fl.getLength();
				fe = fl.open(0);
            	iss = fe.openInputStream();

            	// Load the whole file into memory when there is enough room
            	if ((Runtime.getRuntime().freeMemory()) > length*2+2048) {
            		byte[] buf = new byte[(int)length];
            		new DataInputStream(iss).readFully(buf);
            		iss.close();
            		iss = null;
            		System.gc();

               	    ByteArrayInputStream bin = new ByteArrayInputStream(buf);
               	    iss = new DataInputStream(bin);
               	    buf = null;
            		// Closing a ByteArrayInputStream has no effect, so the returned stream stays
            		// readable.
            		bin.close();
            		bin = null;
            		System.gc();
            	}

            } catch(Exception e){
            }
        }
        // Null when the folder is unavailable or the file could not be opened.
        return iss;
    }

    public final void deleteFile(String filenm){

        File  fl;

        close();

		if( roms != null ){
			try {

            	fl  = roms.getFile( filenm );
            	fl.delete();
            } catch(Exception e){
            }
        }
    }

    public final DataInputStream openDataInputStream(String filenm){
		DataInputStream iss = null;
        close();

        if( roms != null ){
        	try {
            	File fl  = null;
            	close();
            	fl  = roms.getFile( filenm );
            	fe = fl.open(0);
            	iss = new DataInputStream( fe.openInputStream() );
           	} catch(Exception e){
            }
		}
        return iss;
    }

    public final DataOutputStream openDataOutputStream(String filenm){
		DataOutputStream oss = null;
        close();
        if( roms != null ){
        	try {
            	File fl = null;
            	try {
	            	fl  = roms.getFile( filenm );
	            } catch(FileNotAccessibleException e){
	            	fl  = null;
	            } catch(Exception e){
	            	return null;
	            }
				if( fl == null ){
            		roms.createFile(filenm);
            		fl = roms.getFile(filenm);
            	}
            	// The returned stream stays tied to fe until close is called.
            	fe = fl.open(1);
            	oss = new DataOutputStream( fe.openOutputStream() );
           	} catch(Exception e){
            }
		}
        return oss;
    }

    public final long getLastModified(String filenm){
		long modified = 0;
		if( roms != null ){
        	try{
            	File fl = roms.getFile( filenm );
            	modified = fl.getLastModified();
		    } catch(Exception e){
            }
		}
		// 0 when the folder is unavailable or the lookup failed.
		return modified;
    }

	public final long sdGetFreeSize(){
		long sz = 0;
		if( roms != null ){
        	try{
            	sz = roms.getFreeSize();
		    } catch(Exception e){
            }
		}
		return sz;
    }

    /**
     * Safe to call repeatedly: once fe is null, it does nothing.
     */
    public final void close(){
		if( fe != null ){
			try{fe.close();} catch(Exception e){}
			fe  = null;
		}
    }
}
