package transcodernative;

import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN part of the native codec library (see TranscoderNativeLibrary): a "decoded" picture.
 * No compressed video is really decoded; a decoded picture is drawn when someone looks at it:
 * colour bars with a box that moves with the timecode, at the source's size, with the overlays
 * laid on it. Scaled pictures are that picture fitted into the encode's size.
 */
class StandInPicture
{
	static final Color[] BARS = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.DARK_GRAY };

	int width = 0;
	int height = 0;
	long timecode = 0;
	long frameType = 0;
	Map<Integer, Overlay> sourceOverlays = null;

	// for a scaled picture: the decoded picture, how it is fitted and the overlays of that moment
	StandInPicture source = null;
	ScaleTarget target = null;
	Map<Integer, Overlay> targetOverlays = null;

	/**
	 * A size that the scaler makes pictures in, with its fitting and overlays.
	 */
	static class ScaleTarget
	{
		int width = 0;
		int height = 0;
		int fitMode = 0;
		long[] crop = null;
		long[] sourceRect = null;
		long[] padding = null;
		long[] destinationRect = null;
		Map<Integer, Overlay> overlays = new TreeMap<Integer, Overlay>();
	}

	StandInPicture(int width, int height, long timecode, long frameType)
	{
		this.width = width;
		this.height = height;
		this.timecode = timecode;
		this.frameType = frameType;
	}

	StandInPicture(StandInPicture source, ScaleTarget target)
	{
		this(target.width, target.height, source.timecode, source.frameType);
		this.source = source;
		this.target = target;
		this.targetOverlays = new TreeMap<Integer, Overlay>(target.overlays);
	}

	/**
	 * An overlay picture and where it goes.
	 */
	static class Overlay
	{
		BufferedImage image = null;
		int dstX = 0;
		int dstY = 0;
		int dstWidth = 0;
		int dstHeight = 0;
		int dstAlign = 0;

		/**
		 * Copies the overlay frame (B, G, R, A bytes) so that later changes of the frame don't
		 * reach it.
		 */
		Overlay(TranscoderNativeVideoFrame frame)
		{
			image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_ARGB);
			int stride = frame.stride > 0 ? frame.stride : frame.width << 2;
			for (int y = 0; y < frame.height; y++)
			{
				for (int x = 0; x < frame.width; x++)
				{
					int pos = frame.frameStartOffset + y * stride + (x << 2);
					int argb = ((frame.bytes[pos + 3] & 0xFF) << 24) | ((frame.bytes[pos + 2] & 0xFF) << 16) | ((frame.bytes[pos + 1] & 0xFF) << 8) | (frame.bytes[pos] & 0xFF);
					image.setRGB(x, y, argb);
				}
			}
			dstX = frame.dstX;
			dstY = frame.dstY;
			dstWidth = frame.dstWidth;
			dstHeight = frame.dstHeight;
			dstAlign = frame.dstAlign;
		}
	}

	/**
	 * Lays the overlays on the image. Alignment bits: 1 left, 2 centre, 4 right, 0x10 top,
	 * 0x20 middle, 0x40 bottom (left and top when none); dstX / dstY move it away from that
	 * edge, dstWidth / dstHeight scale it (0 = its own size).
	 */
	static void drawOverlays(Graphics2D g, int width, int height, Map<Integer, Overlay> overlays)
	{
		if (overlays == null)
			return;
		for (Overlay overlay : overlays.values())
		{
			int w = overlay.dstWidth > 0 ? overlay.dstWidth : overlay.image.getWidth();
			int h = overlay.dstHeight > 0 ? overlay.dstHeight : overlay.image.getHeight();
			int x = overlay.dstX;
			if ((overlay.dstAlign & 2) != 0)
				x = (width - w) / 2 + overlay.dstX;
			else if ((overlay.dstAlign & 4) != 0)
				x = width - w - overlay.dstX;
			int y = overlay.dstY;
			if ((overlay.dstAlign & 0x20) != 0)
				y = (height - h) / 2 + overlay.dstY;
			else if ((overlay.dstAlign & 0x40) != 0)
				y = height - h - overlay.dstY;
			g.drawImage(overlay.image, x, y, w, h, null);
		}
	}

	BufferedImage render()
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (source == null)
		{
			for (int i = 0; i < BARS.length; i++)
			{
				g.setColor(BARS[i]);
				g.fillRect(i * width / BARS.length, 0, (i + 1) * width / BARS.length - i * width / BARS.length, height);
			}
			int box = Math.max(2, height / 6);
			int x = (int)((timecode / 40) * Math.max(1, width / 100) % Math.max(1, width - box));
			g.setColor(Color.BLACK);
			g.fillRect(x, height - box - box / 2, box, box);
			drawOverlays(g, width, height, sourceOverlays);
		}
		else
		{
			BufferedImage src = source.render();
			int sx = 0;
			int sy = 0;
			int sw = src.getWidth();
			int sh = src.getHeight();
			if (target.sourceRect != null && target.sourceRect[2] > 0 && target.sourceRect[3] > 0)
			{
				sx = (int)target.sourceRect[0];
				sy = (int)target.sourceRect[1];
				sw = (int)target.sourceRect[2];
				sh = (int)target.sourceRect[3];
			}
			else if (target.crop != null)
			{
				sx = (int)target.crop[0];
				sy = (int)target.crop[1];
				sw = Math.max(1, sw - (int)(target.crop[0] + target.crop[2]));
				sh = Math.max(1, sh - (int)(target.crop[1] + target.crop[3]));
			}

			int dx = 0;
			int dy = 0;
			int dw = width;
			int dh = height;
			if (target.destinationRect != null)
			{
				dx = (int)target.destinationRect[0];
				dy = (int)target.destinationRect[1];
				dw = (int)target.destinationRect[2];
				dh = (int)target.destinationRect[3];
			}
			if (target.padding != null)
			{
				dx += (int)target.padding[0];
				dy += (int)target.padding[1];
				dw -= (int)(target.padding[0] + target.padding[2]);
				dh -= (int)(target.padding[1] + target.padding[3]);
			}

			// letterbox keeps the aspect ratio inside the picture, crop fills it and cuts the rest
			if (target.fitMode == 1 || target.fitMode == 4)
			{
				double scale = (target.fitMode == 1) ? Math.min(dw / (double)sw, dh / (double)sh) : Math.max(dw / (double)sw, dh / (double)sh);
				if (target.fitMode == 1)
				{
					int fw = (int)Math.round(sw * scale);
					int fh = (int)Math.round(sh * scale);
					dx += (dw - fw) / 2;
					dy += (dh - fh) / 2;
					dw = fw;
					dh = fh;
				}
				else
				{
					int cw = (int)Math.round(dw / scale);
					int ch = (int)Math.round(dh / scale);
					sx += (sw - cw) / 2;
					sy += (sh - ch) / 2;
					sw = cw;
					sh = ch;
				}
			}

			g.setColor(Color.BLACK);
			g.fillRect(0, 0, width, height);
			g.drawImage(src, dx, dy, dx + dw, dy + dh, sx, sy, sx + sw, sy + sh, null);
			drawOverlays(g, width, height, targetOverlays);
		}
		g.dispose();
		return image;
	}

	/**
	 * Fills the frame with the picture's pixels (B, G, R, A bytes), scaled to the frame's width
	 * and height where it asks for a size.
	 */
	void toVideoFrame(TranscoderNativeVideoFrame frame)
	{
		BufferedImage image = render();
		int w = frame.width > 0 ? frame.width : width;
		int h = frame.height > 0 ? frame.height : height;
		if (w != width || h != height)
		{
			BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			image = scaled;
		}
		byte[] bytes = new byte[(w * h) << 2];
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < argb.length; i++)
		{
			bytes[(i << 2)] = (byte)(argb[i] & 0xFF);
			bytes[(i << 2) + 1] = (byte)((argb[i] >> 8) & 0xFF);
			bytes[(i << 2) + 2] = (byte)((argb[i] >> 16) & 0xFF);
			bytes[(i << 2) + 3] = (byte)((argb[i] >> 24) & 0xFF);
		}
		frame.width = w;
		frame.height = h;
		frame.stride = w << 2;
		frame.frameStartOffset = 0;
		frame.fourcc = 0x41524742L; // BGRA
		frame.bytes = bytes;
		frame.timecode = timecode;
	}
}
