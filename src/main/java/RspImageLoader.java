/*
 * Builds an Image from an .rsp resource. It checks an 8-byte header, reads the payload after a
 * 16-byte gap, restores every eighth byte and writes a fixed 16-byte header into the gap, then
 * hands the buffer to Image.createImage. The buffer, length and cursor are fields reused across
 * calls; reset clears them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class RspImageLoader
{
	InputStream resourceStream;
	int dataLength;
	private byte[] buffer;
	private int position;
	private byte[] pngHeader = 
	{
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
		0, 13, 73, 72, 68, 82
	};

	public RspImageLoader() {
		this.position = 0;
	}

	private int readInt() {
		// Little-endian: the first byte is lowest. Adding 256 and masking with 0xFF turns each
		// signed byte into 0 to 255.
		return (this.buffer[this.position++] + 256 & 0xFF) + 
			((this.buffer[this.position++] + 256 & 0xFF) << 8) + 
			((this.buffer[this.position++] + 256 & 0xFF) << 16) + 
			((this.buffer[this.position++] + 256 & 0xFF) << 24);
	}

	public void reset() {
		this.position = 0;
		this.buffer = null;
		this.dataLength = 0;
	}

	public Image loadImage(String imagePath)
	{
		// Cuts at the first dot, so "hero.png" becomes "hero" before ".rsp" is appended.
		int idx = imagePath.indexOf(".");
		if (idx > -1) {
			imagePath = imagePath.substring(0, idx);
		}
		try
		{
			this.resourceStream =  getClass().getResourceAsStream(imagePath + ".rsp");
			if (this.resourceStream == null) {
				return null;
			}

			this.buffer = new byte[8];
			new DataInputStream(this.resourceStream).readFully(this.buffer, 0, 8);
			this.position = 0;
			// A first header int other than the expected value makes the method return null.
			if (readInt() != 808594993)
			{
				System.out.println("RSPacker version error.Please update your RSPacker.exe.");
				this.resourceStream.close();
				return null;
			}

			// The second header int is the payload length. For 1000 the buffer holds 1016 bytes,
			// and the payload fills indexes 16 to 1015.
			this.dataLength = (readInt() + 16);
			this.buffer = null;
			this.buffer = new byte[this.dataLength];
			new DataInputStream(this.resourceStream).readFully(this.buffer, 16, this.dataLength - 16);
			this.position = 0;
			this.resourceStream.close();
		} catch (IOException ioe) {
			System.out.println("Resource() error:" + ioe);
			try
			{
				this.resourceStream.close();
			} catch (IOException e) {
			}
		}

		// every eighth byte after the header is scrambled
		int i = 16;
		while (i < this.dataLength)
		{
			// The arithmetic runs on int and is narrowed back to byte. Indexes 16, 24, 32 and so
			// on are touched.
			this.buffer[i] = (byte)(~(this.buffer[i] - 170));
			i += 8;
		}
		// restore the PNG signature and IHDR chunk start
		for (i = 0; i < 16; i++)
		{
			this.buffer[i] = this.pngHeader[i];
		}
		Image rspImage = null;
		rspImage = Image.createImage(this.buffer, 0, this.dataLength);

		return rspImage;
	}
}
