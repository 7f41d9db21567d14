/*
 * Handles the server actions stop, start and restart. Stop and restart answer with success at once
 * and start a background thread that ends the JVM five seconds later, so the reply can still be
 * sent. Start only sets a message.
 */
package com.lanteza.wms.rest.server;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation = "/v1/{server}/server/actions/{action}",
		restVerbs = "GET"
		)
public class ServerAction extends ActionBase {

	public ServerAction()
	{
		super();
	}

	
	/**
	 * The response is built and returned while the exit thread is still sleeping; exit code 0 is
	 * passed.
	 */
	public WMSResponse stopAction(String s)
	{
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Severity.subSequence(20 - 16, ""));
		
		new Thread(new ExitThreadClass(0)).start();			
		ConfigBase.logInfo(Utils.substring("",47 * 41));
		
		return response;
	}
	

	public WMSResponse startAction(String s)
	{
		WMSResponse response = new WMSResponse();
		response.setMessage(Utils.substring("",21 * 9));
		return response;
	}


	public WMSResponse restartAction(String s)
	{
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Severity.subSequence(-9 - -39, ""));
		
		// Same path as stopAction, but the process exits with code 400 instead of 0.
		new Thread(new ExitThreadClass(400)).start();			
		ConfigBase.logInfo(Utils.substring("",17 * 27));
		
		return response;
	}

	// exits the process with the given code after a short delay
	public class ExitThreadClass implements Runnable
	{
		/**
		 * The status handed to System.exit once the delay has passed.
		 */
		private int exitCode = 0;

		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}

		@Override
		public void run()
		{
			// An interrupted sleep is swallowed and the exit still happens, just sooner.
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
			}
			System.exit(exitCode);
		}
	}
	
}
