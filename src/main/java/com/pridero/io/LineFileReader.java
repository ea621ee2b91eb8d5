/*
 * Reads a file as lines of raw bytes through a 1 MiB direct buffer that is refilled from the
 * file's channel. hasNext refills the buffer once it is drained and reports whether unread bytes
 * remain. next gathers a line's bytes, across refills when needed, until a newline, and counts
 * lines as it goes. Call hasNext before each next, and close when done.
 */
package com.pridero.io;

import gnu.trove.list.array.TByteArrayList;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LineFileReader implements Closeable{
	
	private static final int DEFAULT_BUFFER_SIZE = 1048576;
	
	private FileChannel channel;
	
	private RandomAccessFile randomAccessFile;
	
	private ByteBuffer buffer;

	private int bufferPos;

	private int lineNumber;
	
	private boolean reachEnd = false;

	
	public LineFileReader(File file) throws IOException {
		randomAccessFile = new RandomAccessFile(file, "r");
		channel = randomAccessFile.getChannel();
		
		buffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
		
		// A read of zero or -1 bytes marks the end, so no later refill is tried.
		reachEnd = (channel.read(buffer)) > 0 ? false : true;
		
		buffer.flip();
		
		bufferPos = 0;
		
		lineNumber = 0;
	}
	
	public LineFileReader(String file) throws IOException {
		this(new File(file));
	}
	
	public boolean hasNext() throws IOException{
		// The buffer is refilled only once it is drained, so repeated calls lose no bytes.
		if(!reachEnd && bufferPos >= buffer.limit()){
			buffer.clear();
			bufferPos = 0;
			reachEnd = (channel.read(buffer)) > 0 ? false : true;
			buffer.flip();
		}
		return bufferPos < buffer.limit();
	}
	
	public byte[] next() throws IOException{
		TByteArrayList lineByte = new TByteArrayList();
		
		if(getLineInBuffer(lineByte)){
			return lineByte.toArray();
		}else{
			buffer.clear();
			bufferPos = 0;
			while(!reachEnd){
				reachEnd = (channel.read(buffer)) > 0 ? false : true;
				
				buffer.flip();
				
				if(getLineInBuffer(lineByte)){
					return lineByte.toArray();
				}else{
					buffer.clear();
					bufferPos = 0;
				}
			}
		}
		// Clearing then flipping leaves the limit at zero, so hasNext then returns false.
		if(reachEnd){
			buffer.clear();
			buffer.flip();
			bufferPos = 0;
		}
		// A last line with no trailing newline is counted only when it is non-empty.
		if(!lineByte.isEmpty()){
			lineNumber++;
		}
		return lineByte.toArray();
	}

	// Collects bytes up to the next '\n'; carriage returns are dropped.
	private boolean getLineInBuffer(TByteArrayList lineByte) {
		while(bufferPos < buffer.limit()){
			bufferPos++;
			byte b = buffer.get();
			
			if('\n' == b){
				lineNumber++;
				return true;
			}else if('\r' == b){
				continue;
			}else{
				lineByte.add(b);
			}
		}
		
		return false;
	}
	
	public int getLineNumber(){
		return this.lineNumber;
	}
	
	@Override
	public void close() throws IOException {
		channel.close();
		randomAccessFile.close();
	}

}
