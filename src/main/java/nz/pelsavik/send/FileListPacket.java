/*
 * Serializable description of a batch of files for a transfer: each file's name and byte length in
 * matching list order, the file count, the sum of all lengths and the connection mode, all read
 * once from the given File list.
 */
package nz.pelsavik.send;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.pelsavik.send.helpers.Enums;

//Standard fileList packet
public class FileListPacket implements Serializable {
	private static final long serialVersionUID = 735522978210527120L;
	public final int number;
	public final ArrayList<String> names;
	public final ArrayList<Long> size;
	public final Enums.ConnectModes mode;
	public long total_size;
	
	public FileListPacket(List<File> files, Enums.ConnectModes mode) {
		total_size = 0;
		this.mode = mode;
		number = files.size();
		names = new ArrayList<String>(number);
		size = new ArrayList<Long>(number);
		
		for (int i=0; i<number; i++) {
			this.names.add(files.get(i).getName());
			this.size.add(files.get(i).length());
			// File.length() is 0 for a file that does not exist, so such a file adds nothing to
			// total_size.
			this.total_size = total_size + files.get(i).length();
		}
	}
}
