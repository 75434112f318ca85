/*
 * Stand-in for the Siemens phone's store of named files, which no registry serves: each name is
 * a real file in the folder the program is started in. Only the members that ReaderC calls.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class File
	{
	// A handle is the index of its open file here.
	ArrayList<RandomAccessFile> files = new ArrayList<RandomAccessFile>();

	// The length of the file, or -1 when there is no such file.
	public int exists (String sName)
		{
		java.io.File file = new java.io.File (sName);
		return file.exists() ? (int)file.length() : -1;
		}

	public void delete (String sName)
		{
		new java.io.File (sName).delete();
		}

	// Makes the file when it is absent.
	public int open (String sName) throws IOException
		{
		files.add (new RandomAccessFile (sName,"rw"));
		return files.size()-1;
		}

	public void write (int nHandle,byte[] bArr,int nOffset,int nCount) throws IOException
		{
		files.get (nHandle).write (bArr,nOffset,nCount);
		}

	public void read (int nHandle,byte[] bArr,int nOffset,int nCount) throws IOException
		{
		files.get (nHandle).readFully (bArr,nOffset,nCount);
		}

	public int length (int nHandle) throws IOException
		{
		return (int)files.get (nHandle).length();
		}

	public void close (int nHandle) throws IOException
		{
		files.get (nHandle).close();
		}
	}
