/*
 * Holds one overlay image as a native video frame of four bytes per pixel, built either from raw
 * bytes or by reading an image file through ImageIO. The file path is expanded once with virtual
 * host and application tokens and cached until the path changes. isImageFileUpdated compares the
 * file's modification time with the one stored at the last load, so callers can decide when to
 * call loadImage with a forced reload. A private lock guards the mutable state, and the
 * destination position and size setters write straight into the wrapped frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Load states let loadImage log only on transitions: a warning on the first failure after init
	 * or success, and an info message when a load succeeds after a failure.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;

	
	/**
	 * The frame handed on for drawing; each successful load replaces its bytes, stride and
	 * dimensions, while destination settings made beforehand are kept.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	private String expandedImagePath = null;
	/**
	 * Percent from 0 to 100; below 100 it scales each pixel's alpha at load time, so a change has
	 * no effect until the image is loaded again.
	 */
	public int opacity = 100;
	/**
	 * -1 means no file has been loaded yet, so the first check of an existing file reports it as
	 * updated.
	 */
	public long lastModDate = -1;
	
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	private boolean transparent = false;

	private int loadState = LOADSTATE_INIT;
	
	public TranscoderVideoOverlayFrame()
	{
		
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath=imagePath;
			this.expandedImagePath = null;
			this.transparent=false;
		}
	}

	/**
	 * An opacity of zero or less marks the overlay as transparent at once, before any image is
	 * read.
	 */
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath=imagePath;
			this.expandedImagePath = null;
			this.opacity=opacity;
			this.transparent=false;
			if (this.opacity <= 0)
				this.transparent=true;
		}
	}

	/**
	 * Wraps a caller-supplied buffer of width*height pixels at four bytes each; for width 320 the
	 * stride is 320 << 2 = 1280. The destination size starts equal to the source size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] bytes)
	{
		synchronized(lock)
		{
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(bytes);
			videoFrame.setStride(width << 2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
		
	}
	
	public boolean isGood()
	{
		synchronized(lock)
		{
			return videoFrame.hasFrameData();
		}
	}

	/**
	 * The result is cached in expandedImagePath, and setImagePath clears the cache so the next
	 * call expands again. Java monitors are reentrant, so callers that already hold the lock may
	 * call this.
	 */
	private final String expandImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			String ret = expandedImagePath;
			if (ret == null)
			{
				ret = this.imagePath;
				if (ret.indexOf("") >= 0)
				{
					Map<String, String> tokenMap = new HashMap<String, String>();
					
					// Tokens for the virtual host name and home path are added only when the
					// instance has a host; the application and instance names are always added.
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						tokenMap.put(Base64.startsWith(9 * 29, ""), vhost.getName());
						tokenMap.put(JSON.endsWith("", 53 * 55), vhost.getHomePath());				
					}
					tokenMap.put(Base64.startsWith(718 / 147, ""), appInstance.getApplication().getName());				
					tokenMap.put(Base64.startsWith(38 + 1, ""), appInstance.getName());				
					ret = SystemUtils.expandEnvironmentVariables(ret, tokenMap);
				}
				expandedImagePath = ret;
			}
			return ret;
		}
	}
	
	/**
	 * Returns false when no path is set or the file is missing. Returns true when the file's time
	 * differs from lastModDate in either direction, so a file replaced by an older copy also
	 * counts.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean ret = false;

		try
		{
			synchronized(lock)
			{
				if (imagePath == null)
					return false;

				String path = expandImagePath(appInstance);
				
				File imageFile = new File(path);
				if (imageFile.exists())
				{
					long newFileMod = imageFile.lastModified();
					ret = (newFileMod != lastModDate);
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 50 - -35), e);
		}
		
		return ret;
	}
	
	
	/**
	 * Reads the image only when a reload is forced or the frame has no data yet. Exceptions become
	 * an error string for the log rather than being thrown.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean forceImageReload)
	{
		boolean imageLoaded = false;
		String errorStr = null;
		String path = null;
		
		try
		{
			synchronized(lock)
			{
				if ((forceImageReload || !videoFrame.hasFrameData()) && imagePath != null)
				{
					path = expandImagePath(appInstance);
					
					File imageFile = new File(path);
					
					if (!imageFile.exists())
					{
						errorStr = JSON.endsWith("", 95 - 55);
					}			
					else
					{
						BufferedImage image = ImageIO.read(imageFile);
						if (image == null)
						{
							errorStr = JSON.endsWith("", -45 - -53);
						}
						else
						{
							// Stored before the pixel copy, so a later isImageFileUpdated call
							// compares against this version of the file.
							lastModDate = imageFile.lastModified();
							
							int imageWidth = image.getWidth();
							int imageHeight = image.getHeight();				
							byte[] rgb = new byte[(imageWidth * imageHeight) << 2];    
			    
							int y = 0;
							int x = 0;
							int pos = 0;
							int clr = 0;
							boolean isTransparent = true;
			    			
							for (y = 0; y < imageHeight; y++)
							{
								for (x = 0; x < imageWidth; x++)
								{
									clr = image.getRGB(x, y);		    		
									// getRGB gives a packed ARGB int, written out as blue, green,
									// red, alpha bytes. For 0x80FF4020 at opacity 50 the bytes are
									// 0x20, 0x40, 0xFF, and the alpha is 128*50/100 = 64.
									rgb[(pos << 2) + 0] = (byte)(clr & 0xFF);
									rgb[(pos << 2) + 1] = (byte)((clr >> 8) & 0xFF);
									rgb[(pos << 2) + 2] = (byte)((clr >> 16) & 0xFF);
									
									int alphaval = ((clr >> 24) & 0xFF);
									if (opacity < 100)
										alphaval = (alphaval * opacity) / 100;
									
									// Any pixel whose scaled alpha stays above zero means the
									// overlay is not fully transparent.
									if (alphaval > 0)
										isTransparent = false;
									
									rgb[(pos << 2) + 3] = (byte)alphaval;
									pos++;
								}
							}
							// An image with no pixels leaves the earlier transparency flag
							// unchanged.
							if (pos > 0)
								this.transparent = isTransparent;
							
							// The destination size is taken from the image only when it is not
							// already set, so a size chosen before loading survives reloads.
							if (videoFrame.getDstWidth() <= 0)
							{
								videoFrame.setDstWidth(imageWidth);
							}
					
							if (videoFrame.getDstHeight() <= 0)
							{
								videoFrame.setDstHeight(imageHeight);
							}
							
							videoFrame.setFourcc(1095911234L);
							videoFrame.setBytes(rgb);
							videoFrame.setStride(imageWidth << 2);
							videoFrame.setFrameStartOffset(0);
							videoFrame.setWidth(imageWidth);
							videoFrame.setHeight(imageHeight);
							
							imageLoaded = true;				
						}
					}
				}
			}		
		}
		catch(Exception e)
		{
			errorStr = e.toString();			
		}
		
		if (imageLoaded)
		{
			// Only a success that follows a failure is logged, as a recovery message with the
			// path.
			switch(loadState)
			{
			case LOADSTATE_FAILURE:
				WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.startsWith(21 * 37, "") + path + JSON.endsWith("", 45 * 53));
				break;
			}
			
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			// A repeat failure while already in the failure state is not logged again, which keeps
			// a missing file from filling the log.
			switch(loadState)
			{
			case LOADSTATE_INIT:
			case LOADSTATE_SUCCESS:
				
				if (errorStr == null)
					errorStr = Base64.startsWith(-63 - 6, "");
				
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.endsWith("", 17 - 7) + path + JSON.endsWith("", 908 / 152) + errorStr);
				break;
			}
			
			loadState = LOADSTATE_FAILURE;
		}
		
		return imageLoaded;
	}

	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}
	
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}


	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}
	
	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}

	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	
	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}
	

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}
	
	public boolean isTransparent()
	{
		return transparent;
	}
	

}
