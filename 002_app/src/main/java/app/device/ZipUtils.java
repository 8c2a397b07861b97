package app.device;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public abstract class ZipUtils {

	/**
	 * Entries are listed through the ZipInputStream but their data is read from the ZipFile.
	 * Failures are only printed, so the caller cannot tell whether extraction finished.
	 */
	public static void unzip(File zipFile, File targetDir) {  
        String strEntry;
        if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
        OutputStream fos = null;
        ZipInputStream zis = null;
        try {  
            InputStream is;  
            java.util.zip.ZipEntry entry;  
            java.util.zip.ZipFile zfile = new java.util.zip.ZipFile(zipFile);  
            FileInputStream fis = new FileInputStream(zipFile);  
            zis = new ZipInputStream(fis);  
  
            while ((entry = zis.getNextEntry()) != null) {
                strEntry = targetDir.getAbsolutePath() + java.io.File.separator+ entry.getName();
                // Entries whose canonical path leaves targetDir, such as "../x", are skipped
                // rather than written.
                if (!isInsideDir(targetDir, new File(strEntry))) {
                    continue;
                }
                is = zfile.getInputStream(entry);
                System.out.println(strEntry);  
                // Parent directories come from the part of the path before the last separator, so
                // nested entries get their folders first.
                File parentDir = new File(strEntry.substring(0, strEntry.lastIndexOf(java.io.File.separator)));
                parentDir.mkdirs();  
  
                fos = new FileOutputStream(strEntry);  
                copyStream(is, fos);
                fos.close();  
                is.close();  
            }  
            zfile.close();  
        } catch (ZipException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }finally{  
            try {  
                if (fos != null) {
					fos.close();
				}
				if (zis != null) {
					zis.close();
				}
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }
    }  

	public static void unzipByPath(String zipFilename, String targetDir){  
		unzip(new File(zipFilename), new File(targetDir));
	}  

	/**
	 * Synchronized, so concurrent extractions write one file at a time. The input stream is closed
	 * on every path, including skipped entries.
	 */
	private synchronized static void writeEntry(ZipEntry ze, InputStream in, String targetDir) throws IOException {    
		String fullPath = ze.getName();
		// targetDir is joined by plain concatenation, so it must already end with a separator.
		File desFile = new File(targetDir + fullPath);
		if (!isInsideDir(new File(targetDir), desFile)) {
			in.close();
			return;
		}
		
		if(!desFile.exists()){
			File fileParentDir = new File(desFile.getParent());
			if(!fileParentDir.exists()){
				if(fileParentDir.mkdirs()){
					System.out.println("create file successfully!");
				} else {
					System.out.println("create file failed!");
				}
			}
			try {
				desFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		OutputStream out = new FileOutputStream(desFile);
	    int b;    
	    // Copies one byte per read.
	    while((b = in.read()) != -1)
	    	out.write(b);    
	    out.flush();  
		out.close();
		in.close();
	}

	/**
	 * Returns true only when the whole archive was walked without an exception.
	 */
	public static boolean unzipInsideFolder(String archivePath, String pathInside, String destDir) {
		try {
			ZipFile zipFile = new ZipFile(archivePath);
			ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(archivePath));
			ZipEntry entry = null;
            while( (entry = zipInputStream.getNextEntry()) != null){
                String entryName = entry.getName();
                // Matches pathInside followed by a separator anywhere in the entry name, not only
                // at its start.
                if (entryName != null && entryName.contains(pathInside + File.separator)) {
                	MyLog.d("AI", "load " + entry.getName());
					// Built like the path in writeEntry, so the size check looks at the same file
					// that would be written.
					File targetFile = new File(destDir + entryName);
                	long len = 0;
                	try {
                		len = BaseUtils.getFileSize(targetFile);
		            } catch (Exception e) {
		            	// size stays 0, so the entry is extracted
		            }
                 // an existing file of the same size is kept as it is
                 if (len > 0 && entry.getSize() == len) {
                 	MyLog.d("AI", "ignore update");
                 	continue;
                 }
                    writeEntry(entry, zipFile.getInputStream(entry), destDir);
                }
            }
            zipInputStream.close();
			zipFile.close();
			return true;
        }catch (Exception ex){
            MyLog.d("ZipUtils", "unZipInsideFolder error!");
        }
		return false;
	}

	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator keeps "/data/app" from matching "/data/app2/x".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Copies in 1024-byte chunks and closes only the input; the caller closes the output.
	 */
	private static void copyStream(InputStream in, OutputStream out) {
		  
		int BUFFER_SIZE = 1024;  
		byte[] buffer = new byte[BUFFER_SIZE];  
		int len = -1;  
		try {  
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);  
			}  
			out.flush();
		} catch (IOException e) {  
		e.printStackTrace();  
		} finally {  
			try {  
				in.close();  
			} catch (IOException e) {  
				e.printStackTrace();  
			}
		}
	}  
}
