/*
 * Callback that FileUtils.traverseDirectory invokes once for each file and folder it finds.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
