/*
 * Streams a file as an HTTP entity and, when deleteonexit is true, deletes the file afterwards.
 * The delete runs only if super.writeTo returns normally, so a failed write leaves the file; both
 * handlers here pass false and keep it.
 */
package pt.belmeria.stbremote.playto.httphandlers;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class CustomFileEntity extends FileEntity {

	File f;
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	boolean deleteonexit = false;

	public CustomFileEntity(File file, String contentType, boolean deleteonexit) {
		super(file, contentType);
		this.f = file;
		this.deleteonexit = deleteonexit;
	}
	
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(outstream);
		if (deleteonexit)
		{
			boolean delete = f.delete();
			if (delete && DEBUG)
			{
				Log.e(STBRemoteCurrentConfiguration.TAG, "file deleted");
			}
		}
	}
}
