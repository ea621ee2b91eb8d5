/*
 * Writes rows of bytes to a file as lines, gathering them in a 64 KiB direct buffer and sending
 * the buffer to the file channel whenever the next row would not fit. Buffered bytes reach the
 * file only on a later overflow or on close, so close must be called. In append mode the existing
 * content is kept and made to end with a newline.
 */
package com.pridero.io;

import gnu.trove.list.array.TIntArrayList;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LineFileWriter implements Closeable{
	
	private static final int DEFAULT_BUFFER_SIZE = 65536;
	
	private FileChannel channel;
	
	private RandomAccessFile randomAccessFile;
	
	private ByteBuffer buffer;

	/**
	 * Counts the rows written by this instance, not the lines already in an appended file.
	 */
	private int lineNumber;
	
	private String fileName;
	
	private TIntArrayList rowPos;
	
	public LineFileWriter(String file) throws IOException {
		this(file, false);
	}
	
	public LineFileWriter(String file, boolean append) throws IOException {
		this(new File(file), append);
	}
	
	public LineFileWriter(File file) throws IOException {
		this(file, false);
	}
	
	public LineFileWriter(File file, boolean append) throws IOException {
		// A new write deletes the existing file; the result of the delete is not checked.
		if(!append){
			file.delete();
		}
		
		randomAccessFile = new RandomAccessFile(file, "rw");
		channel = randomAccessFile.getChannel();
		
		buffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
		
		// The last byte is read, and if it is not a newline one is written, so that the first
		// appended row starts on its own line. The channel shares its position with the
		// RandomAccessFile, which after readByte is at the end.
		if(append && randomAccessFile.length() > 0){
			randomAccessFile.seek(randomAccessFile.length() - 1);
			
			byte c = randomAccessFile.readByte();
			
			if(c != '\n'){
				channel.write(ByteBuffer.wrap(new byte[]{'\n'}));
			}
			
			randomAccessFile.seek(channel.size());
		}
		
		lineNumber = 0;
		
		fileName = file.getName();
	}
	
	public void write(byte[] rowBytes) throws IOException{
		if(rowBytes == null || rowBytes.length == 0){
			return;
		}

		
		// The extra byte is for the newline: with 10 bytes remaining, a 9-byte row is buffered and
		// a 10-byte row causes a flush.
		if(buffer.remaining() >= rowBytes.length + 1){
			buffer.put(rowBytes);
			
			buffer.put((byte)'\n');
		}else{
			buffer.flip();
			
			channel.write(buffer);
			
			buffer.clear();
			
			// A row longer than the buffer is written straight to the channel after the flush, and
			// its newline is buffered so that it still lands after the row.
			if(rowBytes.length + 1 > DEFAULT_BUFFER_SIZE){
				channel.write(ByteBuffer.wrap(rowBytes));
			}else{
				buffer.put(rowBytes);
			}
			buffer.put((byte)'\n');
		}
		
		// Null or empty rows return early and are not counted.
		lineNumber++;
	}
	
	public void write(byte[] rowBytes, boolean appendLineBreak) throws IOException{
		if(rowBytes == null || rowBytes.length == 0){
			return;
		}
		
		int rowSize = rowBytes.length;
		
		// lineNumber is incremented even when no newline is written, so it counts calls rather
		// than line breaks.
		if(appendLineBreak){
			rowSize++;
		}

		
		if(buffer.remaining() >= rowSize){
			buffer.put(rowBytes);
			
			if(appendLineBreak){
				buffer.put((byte)'\n');
			}
		}else{
			buffer.flip();
			
			channel.write(buffer);
			
			buffer.clear();
			
			if(rowSize > DEFAULT_BUFFER_SIZE){
				channel.write(ByteBuffer.wrap(rowBytes));
			}else{
				buffer.put(rowBytes);
			}
			if(appendLineBreak){
				buffer.put((byte)'\n');
			}
		}
		
		lineNumber++;
	}
	
	public int getLineNumber(){
		return this.lineNumber;
	}
	
	@Override
	public void close() throws IOException {
		buffer.flip();
		
		// After flip the limit equals the number of buffered bytes, so an empty buffer skips the
		// write.
		if(buffer.limit() > 0){
			channel.write(buffer);
		}
		
		channel.close();
		randomAccessFile.close();
	}

}
