/*
 * Manages the recording files in the record directory. findFiles scans the directory, deletes
 * entries that break the naming scheme and keeps the rest in recordFiles. The SearchLocalRecords
 * overloads turn the kept names into RecordSegment objects, and clearRecord deletes the oldest
 * files until the disk and folder-size limits are met. Names follow
 * company-channel-date-start-end.rec, and the company part may itself contain '-'. Every findFiles
 * call rebuilds recordFiles, so each search or clean-up starts from a fresh scan.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.garladex.issmobile.playback.RecordSegment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalRecord {
	private SystemConfig settings;
	public class ModifiedTimeComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			File f1 = (File)o1;
			File f2 = (File)o2;
			return Long.compare(f1.lastModified(), f2.lastModified());
		}
	}
	
	File recordDir = null;
	public List<File> recordFiles = new ArrayList<File>();
	public Context context;
	public LocalRecord(Context con) {
		MediaStorage stores = new MediaStorage(con);
		recordDir = new File(stores.getRecordDir());
		context = con;
	}
	
	/**
	 * Appends matches to localRecords without clearing it first and always returns 0. A name part
	 * that is not a number makes parseInt throw NumberFormatException, which ends the search.
	 */
	public int SearchLocalRecords(String strcompany, int channel, int datenum, int starttime, int endtime, List<RecordSegment> localRecords) {
		String   strfilename;
		File     file;
		String[] strvalue;
		String   reg = "\\.rec$";
		String   strcom;
		int   	 chn = 0;
		int   	 date = 0;
		int   	 start = 0;
		int   	 end = 0;
		int   	 record_type = 0;
		float   fsize;

		// Scanning with valid=false also deletes every subfolder and every file that fails the
		// name check, so a search changes the directory.
		findFiles(false);
        for (int i = 0; i < recordFiles.size(); ++i) {
        	file = recordFiles.get(i);
        	strfilename = file.getName();
        	
        	// split takes a regex: only the ".rec" at the end of the name is cut off.
        	strvalue=strfilename.split(reg);
        	strfilename=strvalue[0];
        	strvalue=strfilename.split("-");
        	// More than five parts means the company contained '-': the last four parts are the
        	// numbers and the rest are joined back together. For example, "A-B-2-100-10-20.rec"
        	// gives channel 2, date 100, start 10, end 20 and company "A-B".
        	if(strvalue.length>5){
        		chn=Integer.parseInt(strvalue[strvalue.length-4]);
            	date=Integer.parseInt(strvalue[strvalue.length-3]);
            	start=Integer.parseInt(strvalue[strvalue.length-2]);
            	end=Integer.parseInt(strvalue[strvalue.length-1]);
            	String str = strvalue[0];
            	for(int j=1; j < strvalue.length -4; j++)
            	{    
            	    str = str + "-" + strvalue[j];
            	}
            	strcom = str;
        	}
        	else{
        		strcom=strvalue[0];
            	chn=Integer.parseInt(strvalue[1]);
            	date=Integer.parseInt(strvalue[2]);
            	start=Integer.parseInt(strvalue[3]);
            	end=Integer.parseInt(strvalue[4]);
        	}
        	// Float division keeps the fraction: 1.9 MB gives 1.9.
        	fsize = file.length()/(1024.0f*1024.0f);
        	if(strcom.equals(strcompany)){
        		if(chn == channel){
        			if(date == datenum){
        				// Keeps records that overlap the query. A record from 10 to 20 matches a
        				// query from 20 to 30, since end >= starttime, but not a query from 5 to
        				// 10, since start is not below endtime.
        				if(end >= starttime){
        					if(start < endtime){
        						RecordSegment record = new RecordSegment(strcom, chn, start, end, fsize, date, record_type, 0);
        						record.fileName = file.getName();
        						localRecords.add(record);
        					}
        				}
        			}
        		}
        	}
        }
        return 0;
	}
	
	/**
	 * Lists every kept file with no filtering, and attaches the File itself to each segment.
	 */
	public int SearchLocalRecords(List<RecordSegment> localRecords){
		String   strfilename;
		File     file;
		String[] strvalue;
		String   reg = "\\.rec$";
		String   strcom;
		int   	 chn = 0;
		int   	 date = 0;
		int   	 start = 0;
		int   	 end = 0;
		int   	 type = 0;
		float   fsize;

		findFiles(false);
        for (int i = 0; i < recordFiles.size(); ++i) {
        	file = recordFiles.get(i);
        	strfilename = file.getName();
        	strvalue=strfilename.split(reg);
        	strfilename=strvalue[0];
        	
        	strvalue=strfilename.split("-");
        	// the company name itself may contain '-'
        	if (strvalue.length>5){
        		chn=Integer.parseInt(strvalue[strvalue.length-4]);
            	date=Integer.parseInt(strvalue[strvalue.length-3]);
            	start=Integer.parseInt(strvalue[strvalue.length-2]);
            	end=Integer.parseInt(strvalue[strvalue.length-1]);
            	String str = strvalue[0];
            	for(int j=1; j < strvalue.length-4; j++)
            	{
            	    str = str + "-" + strvalue[j];
            	}
            	strcom = str;
        	}
        	else{
        		strcom=strvalue[0];
            	chn=Integer.parseInt(strvalue[1]);
            	date=Integer.parseInt(strvalue[2]);
            	start=Integer.parseInt(strvalue[3]);
            	end=Integer.parseInt(strvalue[4]);
        	}
        	fsize = file.length()/(1024.0f*1024.0f);
			RecordSegment record = new RecordSegment(strcom, chn, start, end, fsize, date, type, 0);
			record.fileName = file.getName();
			record.setFile(file);
			localRecords.add(record);
        }
		return 0;
	}
	
	/**
	 * Scans with valid=true, so three-part names are kept as well. It then sorts the files oldest
	 * first and deletes from the front, rechecking before each deletion. It stops once more than
	 * 100 MB is free and the folder size in MB is below getSpace() times 1024. It returns 0 if
	 * more than 100 MB is free afterwards and -1 otherwise, even when every file was deleted.
	 */
	public int clearRecord() {
		findFiles(true);
        if(recordFiles.size() > 1){
	  		ModifiedTimeComparator lKeyComparator = new ModifiedTimeComparator();
	  		Collections.sort(recordFiles, lKeyComparator);
        }
        settings = new SystemConfig(context);
        for (int i = 0; i < recordFiles.size(); ++i) {
        	if(isAvailableSpace(100))
        		if(getFolderSize(recordDir) < settings.getSpace()*1024)
        			break;
        	recordFiles.get(i).delete();
		}
        if(isAvailableSpace(100)){
        	return 0;
        }
        else {
        	return -1;
        }
	}
    /**
     * Empties each directory depth first, because File.delete removes a directory only when it is
     * empty.
     */
    public void deleteFolder(File dir){
        File files[] = dir.listFiles();
        for(int i = 0 ;i <files.length;i++){
            if(files[i].isDirectory()){
            	deleteFolder(files[i]);
            }
            files[i].delete();
        }
        dir.delete();
    }	
	/**
	 * Always deletes subdirectories. With valid=false it keeps only .rec files whose name has at
	 * least five '-'-separated parts and deletes every other file. With valid=true it keeps any
	 * file with three or at least five parts. A missing directory leaves recordFiles empty.
	 */
	public void findFiles(boolean valid) {
		String   strfilename;
		File     file;
		String[] strvalue;
		
		recordFiles.clear();
		if (!recordDir.exists()) {
			return;
		}

		File[] files = recordDir.listFiles();
		for (int i = 0; i < files.length; ++i) {
			file = files[i];
			strfilename = file.getName();
			if(file.isDirectory())
			{
				deleteFolder(file);
			}
			else if(!strfilename.endsWith(".rec") && !valid){
				file.delete();
			}
			else {
				strvalue = strfilename.split("-");
				if ((strvalue.length < 5) && (strvalue.length != 3)){
					file.delete();
				}
				else if(!valid && (strvalue.length == 3)){
					file.delete();
				}
				else {
					recordFiles.add(file);
				}
			}
		}
	}

	
	//Get the foldersize 
	public long getFolderSize(File folder){
		// Each level turns bytes into whole megabytes by integer division before adding to its
		// parent, so a subfolder holding 1.5 MB adds only 1.
		long foldersize = 0;
	    File[] filelist = folder.listFiles();
	    for (int i = 0; i < filelist.length; i++) {
	        if (filelist[i].isDirectory()) {
	        	foldersize = foldersize + getFolderSize(filelist[i]);
	        } else {
	        	foldersize = foldersize + filelist[i].length();
	        }
	      }
	   return foldersize/(1024*1024);
	}
	
	// Check whether the space left is enough or not
	public boolean isAvailableSpace(int size){
        // True only when external storage is mounted and its free space, in whole MB, is strictly
        // above size; exactly size MB free gives false.
        boolean ishassize = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdcard = Environment.getExternalStorageDirectory().getPath();
            StatFs statFs = new StatFs(sdcard);
            long blocSize = statFs.getBlockSize();
            long blocks = statFs.getAvailableBlocks();
            long total = blocks * blocSize;
            long size2 = total / (1024 * 1024);
            if (size2 > size) {
                ishassize = true;
            } else {
                ishassize = false;
            }

        } else {
            ishassize = false;
        }
        return ishassize;
    }
	
}
