package files;

import com.galsatia.io.ATCommand;

import hardware.WatchDog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import main.Diagnostics;
import main.GV;

public class FileHandler {

	/**
	 * replace doc/config.ccf by doc/img_config.ccf
	 * @return status text
	 */
	public static String replace_ccf(){
		String FileName = "";
		String ret = "";
		WatchDog.kickWatchdog();
		FileName = "config.ccf";
		FileConnection DocFile = null;
		FileConnection ImgFile = null;
		
		try{
		ImgFile = (FileConnection) Connector.open("file:///A:/doc/img_" + FileName, Connector.READ_WRITE);
		
		Diagnostics.System_out_println("delete old ccf file \r");
		DocFile = (FileConnection) Connector.open("file:///A:/doc/" + FileName, Connector.READ_WRITE);
		// When both files exist, the old config.ccf is deleted before the rename, so the target
		// name is free when img_config.ccf takes it.
		if (ImgFile.exists() && DocFile.exists()) {
			Diagnostics.System_out_println("delete and rename\r");
			DocFile.delete();
			DocFile.close();
			// rename takes a bare name rather than a URL, so the file keeps its place in the doc
			// folder.
			ImgFile.rename("config.ccf");
			Diagnostics.System_out_println("replaced \r");
			ret = "file replaced\r";
		} else {
			// When only the image exists, it is renamed into place only if GV.ccf_found is false.
			// If GV.ccf_found is true, the method reports "file not found". If the flag is false
			// and there is no image, ret stays empty.
			if (GV.ccf_found == false) {
				if (ImgFile.exists()) {
					ImgFile.rename("config.ccf");
					Diagnostics.System_out_println("replaced \r");
					ret = "file replaced\r";
				}
			} else {
				ret = "file not found\r"; 
			}
			// This line is logged on every path through the else branch, including the one where
			// the rename succeeded.
			Diagnostics.System_out_println("not found \r");
		}


		ImgFile.close();
		DocFile.close();
		}catch (Exception e) {
			Diagnostics.System_out_println("Exception found in FileHandler replace_ccf: " + e.toString() + "\r");
		}
		// Returns "" after an exception, or when nothing was renamed and GV.ccf_found was false.
		return ret;
	}
	
	
	/**
	 * create a file
	 * @param folder
	 * @param filePath
	 * @return true file created/false file exists
	 */
	public static boolean createFile(String folder, String filePath) {
		boolean ret = false;
		try {
			// Connector.open without a mode opens the connection read-write.
			FileConnection fc = (FileConnection) Connector.open("file:///A:/" + folder + "/" + filePath);
			if(!fc.exists()) {
				fc.create();
				ret = true;
			}
			fc.close();
		} catch (IOException e) {
		} 
		return ret;
	}

	/**
	 * create a directory
	 * @param folderPath
	 * @return true directory created/false directory exists
	 */
	public static boolean makeDirectory(String folderPath) {
		boolean ret = false;
		try {
			FileConnection fc = (FileConnection) Connector.open("file:///A:/" + folderPath);
			if(!fc.exists()) {
				fc.mkdir();
				ret = true;
			}
			fc.close();
		} catch (IOException e) {
		} 
		return ret;
	}

	/**
	 * first start: send module settings, create default RMS,
	 * create the doc and eeprom folders with their default files
	 * @return result of the last create/write step
	 */
	public static boolean create_default_folders() {
		// Each step overwrites ret, so the result reflects only the last create or write that ran.
		// If nothing was missing, it stays true.
		boolean ret = true;
		String buffer = "";    	 

		try {
			ATCommand cmd= new ATCommand(false);
			// The AT responses are gathered in buffer only so they can be logged below. Their
			// content is never checked.
			buffer = buffer + cmd.send("AT^SPOW=1,0,0\r");
			Thread.sleep(100);
			buffer = buffer + cmd.send("AT^SCFG=\"Userware/Autostart\",\"\",\"1\"\r");
			Thread.sleep(100);
			Thread.sleep(100);
			buffer = buffer + cmd.send("AT^SCFG=\"Serial/Interface/Allocation\",\"1\"\r");
			Thread.sleep(100);
			buffer = buffer + cmd.send("AT^SCFG=\"Userware/Autostart/Delay\",\"\",\"20\"\r");
			Thread.sleep(100);
			buffer = buffer + cmd.send("AT^SCFG=\"Userware/Stdout\",\"USB4\"\r");
			Thread.sleep(100);
			Diagnostics.System_out_println("first start\r");
			Diagnostics.System_out_println(buffer + "\r");
			Diagnostics.System_out_println("create RMS\r");
			RMS.create_default_rms();
			if(FileHandler.folder_exist("doc") == false){
				ret = makeDirectory("doc");
				ret = createFile("doc","config.ccf");
			}
			// A new config.ccf gets a minimal <PRO2> element pair as its content.
			if(FileHandler.file_exist("doc", "config.ccf") == false){
				ret = createFile("doc","config.ccf");
				ret = WriteFile.WriteFile("doc", "config.ccf", "<PRO2>\r\n</PRO2>", true);
			}
			if(folder_exist("eeprom") == false){
				ret = makeDirectory("eeprom");
			}
			if(file_exist("eeprom", "eep_aiLog.txt") == false){
				ret = createFile("eeprom","eep_aiLog.txt");
			}
			if(file_exist("eeprom", "eep_eventLog.txt") == false){
				ret = createFile("eeprom","eep_eventLog.txt");
			}
			if(file_exist("eeprom", "eep_counterLog.txt") == false){
				ret = createFile("eeprom","eep_counterLog.txt");
			}


			// These flag files are created and seeded with their initial text only when absent, so
			// values kept from earlier runs are left as they are.
			if(file_exist("eeprom", "eep_fsr.txt") == false){
				ret = createFile("eeprom","eep_fsr.txt");
				ret = WriteFile.WriteFile("eeprom", "eep_fsr.txt","false", true);
			}
			if(file_exist("eeprom", "eep_mess_data_loss.txt") == false){
				ret = createFile("eeprom","eep_mess_data_loss.txt");
				ret = WriteFile.WriteFile("eeprom", "eep_mess_data_loss.txt","true", true);
			}
			if(file_exist("eeprom", "eep_messon.txt") == false){
				ret = createFile("eeprom","eep_messon.txt");
				ret = WriteFile.WriteFile("eeprom", "eep_messon.txt","true", true);
			}
			if(file_exist("eeprom", "eep_rms_check.txt") == false){
				ret = createFile("eeprom","eep_rms_check.txt");
				ret = WriteFile.WriteFile("eeprom", "eep_rms_check.txt","0", true);
			}
			
			if(file_exist("eeprom", "eep_diagn_log.txt") == false){
				ret = createFile("eeprom","eep_diagn_log.txt");
				ret = WriteFile.WriteFile("eeprom", "eep_diagn_log.txt","true", true);
			}

		} catch (Exception b) {
			Diagnostics.System_out_println("exception found in startup firstart settings:" + b + "\r");
		}
		// The flag is set even when an exception cut the sequence short.
		GV.firstStartInit = true;

		return ret;
	}
	 
	/**
	 * Cuts line at each occurrence of delim, so the array has one more entry than there are
	 * delimiters. For example, "a,,b" with "," gives {"a","","b"}, and "a," gives {"a",""}. A line
	 * with no delimiter comes back as a one-element array. If line is null, the exception is
	 * caught and null is returned.
	 */
	public static synchronized String[] split(String line, String delim) {
		Vector lineVec = new Vector();
		String[] lineArray = null;
		try {
			int delimPos = line.indexOf(delim);
			while (delimPos >= 0) {
				String sub = line.substring(0, delimPos);
				lineVec.addElement(sub);
				// The loop keeps only the text after the delimiter and searches again, so it makes
				// progress as long as delim is not empty.
				line = line.substring(delimPos + delim.length());
				delimPos = line.indexOf(delim);
			}
			// The text after the last delimiter is always added, even when it is empty.
			lineVec.addElement(line);
			lineArray = new String[lineVec.size()];
			if (lineVec.size() > 0) {
				for (int i = 0; i < lineVec.size(); ++i) {
					lineArray[i] = (String) lineVec.elementAt(i);
				}
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in FileHandler split: " + e.toString() + "\r");
		}
		return lineArray;
	}

	/** copy file to another name
	 * 
	 * @param path1 old filename
	 * @param path2 new filename
	 * @param folder folder of both files
	 */
	public static void CopyFile(String path1, String path2, String folder) {
		int c;
		FileConnection oldfile = null;
		FileConnection newfile = null;
		try {
			Diagnostics.System_out_println("open old file.\r");
			oldfile = (FileConnection) Connector.open("file:///A:/" + folder + "/" + path1, Connector.READ_WRITE);

			// A missing source is only logged, and no target file is created.
			if (oldfile.exists() == false) {
				Diagnostics.System_out_println("copyfile file not found: " + path1);
			} else {
				InputStream inputstream = oldfile.openInputStream();
				DataInputStream dis = new DataInputStream(inputstream);

				Diagnostics.System_out_println("create new file.\r");
				newfile = (FileConnection) Connector.open("file:///A:/" + folder + "/" + path2, Connector.READ_WRITE);
				// An existing target is deleted and recreated, so no old bytes remain past the new
				// end.
				if (newfile.exists() == false) {
					newfile.create();
				} else {
					newfile.delete();
					newfile.create();
				}
				OutputStream outputstream = newfile.openOutputStream();

				String buffer = new String();
				StringBuffer sb = new StringBuffer();

				Diagnostics.System_out_println("read data.\r");
				while ((c = dis.read()) != -1) sb = sb.append((char) c);

				// Each byte read is a value from 0 to 255 and is stored as a char with that code.
				// ISO-8859-1 maps such chars back to the same bytes, so the copy matches the
				// source byte for byte.
				buffer = sb.toString();

				Diagnostics.System_out_println("write data.\r");
				// An empty source leaves the freshly created target empty.
				if (buffer.length() > 0) {
					outputstream.write(buffer.toString().getBytes("ISO-8859-1"));
					outputstream.flush();
				}
				Diagnostics.System_out_println("copy ready.\r");
				dis.close();
				inputstream.close();
				outputstream.close();
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in FileHandler copy_file: " + e.toString() + "\r");
		} finally {
			// The finally block runs after both the success path and the exception path, so it
			// closes the connections opened above.
			try {
				Diagnostics.System_out_println("close both files.\r");
				oldfile.close();
				newfile.close();
			} catch (Exception f) {
				Diagnostics.System_out_println("Exception found in FileHandler copy_file 2: " + f.toString() + "\r");
			}
		} // finally
	}

	/** size from the filename
	 * @param folder folder of the file
	 * @param filename name of the file from which the size is requested
	 * @return size of the file, if not found it is 0
	 */
	public static long fileSize(String folder, String filename) {
		// Returns 0 both for a missing file and after an error, so these cases look the same as an
		// empty file.
		long filesize;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///A:/" + folder + "/" + filename, Connector.READ_WRITE);
			if (!fc.exists()) {
				Diagnostics.System_out_println("filesize file not found: " + filename);
				filesize = 0;
			} else filesize = fc.fileSize();
			fc.close();
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in FileHandler filesize: " + e.toString() + "\r");
			filesize = 0;
		}
		return filesize;
	}
	/**
	 *  delete filename
	 * @param folder
	 * @param filename filename which should be deleted
	 */

	public static void delete_file(String folder, String filename) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///A:/" + folder+"/"+ filename, Connector.READ_WRITE);
			// A missing file is skipped without any message.
			if (fc.exists())fc.delete();
			fc.close();
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in FileHandler delete_file: " + e.toString() + "\r");
		}
	}

	/** optionally delete all files in directory and the directory. Log files won't be deleted!
	 * 
	 * @param folder name of the folder
	 * @param delete_directory delete the folder itself
	 * @param delete_files delete the files in the folder
	 */
	public static void clear_folder(String folder, boolean delete_directory, boolean delete_files) {
		String file_name = "";
		FileConnection fc_folder = null;
		FileConnection fc_file = null;
		try {
			String temp = "file:///A:/" + folder;
			fc_folder = (FileConnection) Connector.open(temp, Connector.READ_WRITE);
			if(fc_folder.exists() == true){
				Enumeration file_list = fc_folder.list();

				while (file_list.hasMoreElements()) {
					// read file_name in folder   
					file_name = (String) file_list.nextElement();
					// open file in folder
					fc_file = (FileConnection) Connector.open(temp+"/"+ file_name, Connector.READ_WRITE);
					if( fc_file.exists() == true  ){
						// The match is case-sensitive on "Log", so eep_aiLog.txt is kept while
						// eep_fsr.txt is deleted.
						if( delete_files == true   && fc_file.getName().indexOf("Log") < 0)
							fc_file.delete();
					}
					fc_file.close();

				}  // while  file_list.hasMoreElements ()
				// FileConnection.delete on a directory that still holds entries, such as kept Log
				// files, throws IOException. That exception is caught and logged below.
				if(delete_directory == true) fc_folder.delete();
			}   
			fc_folder.close();
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in FileHandler replaceCharAt: " + e.toString() + "\r");
		}
	}  // clear_folder 

	/**
	 * check if folder exists on the internal drive
	 * @param folder: folder to open
	 * @return folder exists
	 */

	public static boolean folder_exist( String folder) {
		boolean found = false;
		FileConnection fc= null;
		try {
			// The trailing slash marks the URL as a directory, which is the form FileConnection
			// uses for folders.
			fc =(FileConnection) Connector.open("file:///A:/" + folder +"/" ,Connector.READ_WRITE);
			if ( fc.exists() ){
				found = true;
			} 
			fc.close();
		} 
		catch (Exception b) {
			Diagnostics.System_out_println("Exception found in FileHandler replaceCharAt: " + b.toString() + "\r");
			// Any exception while opening or checking counts as "not found".
			found = false;
		}
		return found;
	}

	/**
	 * check if filename in folder exists on the internal drive
	 * @param folder: folder to open
	 * @param filename : file to open
	 * @return file exists
	 */
	public static boolean file_exist(String folder, String filename) {
		boolean found = false;
		FileConnection  fc= null;
		try {
			// This opens in read-write mode by default. Any exception is reported as "not found".
			fc =(FileConnection) Connector.open("file:///A:/" + folder +"/" + filename);
			if (fc.exists()) {
				found = true;
			}
			fc.close();
		}
		catch (Exception b) {
			Diagnostics.System_out_println("Exception found in FileHandler replaceCharAt: " + b.toString() + "\r");
			found = false;
		}
		return found;
	}

	/**
	 * delete first occurrence of a substring
	 * @param sStr complete string
	 * @param sSubstring substring which is deleted
	 * @return new String without substring
	 */
	public static String replaceString(String sStr,String sSubstring){
		// Removes only the first match. For example, replaceString("abcabc","bc") gives "aabc".
		// With no match the input is returned unchanged, and a null sStr yields "" after the
		// logged exception.
		String ret = "";
		int i = 0;
		try{
			i = sStr.indexOf(sSubstring);
			if (i < 0) ret = sStr;
			else ret =  sStr.substring(0,i)+sStr.substring(i+sSubstring.length());
		}catch (Exception e) {
			Diagnostics.System_out_println("Exception found in FileHandler replaceCharAt: " + e.toString() + "\r");
		}
		return ret;
	}

}
