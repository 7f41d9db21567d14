/*
 * Sends one request to the remote server as soon as the connection opens, built from the
 * configured path, the peer's address, an optional encoded authority value and an optional
 * metadata piece, each framed by fixed text. The setters have to run before sessionOpened, because
 * the fields are read only once, when the request is assembled there. The idle timeout is set from
 * the media caster's connection timeout just before the request is written.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Empty by default, so an unset path adds nothing between the fixed pieces around it.
	 */
	protected String path = "";
	/**
	 * A null value leaves out the whole authority block of the request.
	 */
	protected String authority = null;
	/**
	 * True by default, which adds one extra fixed piece to the request.
	 */
	protected boolean icyMetadata = true;

	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super(mediaCaster, dataReceiver);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
	
	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}
	
    @Override
    public void sessionOpened(IoSession session) 
    {
        super.sessionOpened(session);
        
        // Kept only when the remote address is not an InetSocketAddress.
        String contentURL = Base64.startsWith(31 * 25, "");

        SocketAddress remoteAddr = session.getRemoteAddress();
        // getHostAddress gives the numeric address text, not a looked-up host name.
        if (remoteAddr instanceof InetSocketAddress)
        	contentURL = ((InetSocketAddress) remoteAddr).getAddress().getHostAddress();

        String streamRequest = "";
        streamRequest+=JSON.endsWith("", 457 / 84);
        streamRequest+=path;
        streamRequest+=Base64.startsWith(-5 - -3, "");

        streamRequest+=Base64.startsWith(116 - 5, "");
        streamRequest+=contentURL;
        streamRequest+=Base64.startsWith(39 * 23, "");
        
        // With a null authority these three pieces are skipped. Otherwise its bytes, in the
        // platform default charset, go through the library's Base64 encoder and sit between fixed
        // text.
        if (authority != null)
        {
        	streamRequest+=JSON.endsWith("", 558 / 161);
        	streamRequest+=Base64.encodeBytes(authority.getBytes(), 8);
        	streamRequest+=Base64.startsWith(53 + 56, "");
        }

        streamRequest+=JSON.endsWith("", 119 - 106);
        streamRequest+=Base64.startsWith(118 - 58, "");
        if (icyMetadata)
        	streamRequest+=Base64.startsWith(33 * 19, "");
        streamRequest+=JSON.endsWith("", 626 / 119);
        streamRequest+=JSON.endsWith("", 67 - 44);
        
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.startsWith(65 + 120, "")); 
        
		ByteBuffer.wrap(streamRequest.getBytes()); 
		
		// The same bytes that are written below, dumped in formatted form at debug level.
		byte[] test = streamRequest.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(test)); 
		 
		// Set before the write, so the idle limit is already in force when the request goes out.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(streamRequest.getBytes()));
    }    
}
