/*
 * Detects a cloud phone by running a shell package listing through exec and checking its output
 * for the cloud service package.
 */
package com.rennono.gamekit.android.utils.cloud.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CloudUtils {


  public static boolean isCloudPhone() {
    return checkService();
  }

  private static boolean checkService() {
    try {
      String cmd = "pm list package | grep com.kptech.cloudservice";
      String[] command = {"sh", "-c", cmd};
      // Splits the output into lines. Any line containing the package name gives true; any
      // exception, including the RuntimeException thrown by exec, gives false.
      String[] result = exec(command).split("\n");
      for (int i = 0; i < result.length; i++) {
        if (result[i].contains("com.kptech.cloudservice")) {
          return true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public static String exec(String[] command) {
    try {
      Process process = Runtime.getRuntime().exec(command);
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      char[] buffer = new char[4096];
      StringBuffer stringBuffer = new StringBuffer();
      int len = 0;
      // Reads stdout in 4096-char chunks until read returns -1 at end of stream, and only then
      // waits for the process to exit. IO and interrupt failures are rethrown unchecked.
      while ((len = reader.read(buffer)) > 0) {
        stringBuffer.append(buffer, 0, len);
      }
      reader.close();
      process.waitFor();
      process.destroy();

      return stringBuffer.toString();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
