/*
 * Reads device identifier overrides from a fixed key=value file into a MockInfo holder. Any field
 * whose key is absent, or that was not read before the file failed, stays null.
 */
package com.rennono.gamekit.android.utils.cloud.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MockInfoUtils {

  private static final String TAG = MockInfoUtils.class.getSimpleName();
  private static final String PATH_MOCK_INFO = "/data/devicesign/mock.info";

  public static MockInfo readMockInfo() {
    MockInfo mockInfo = new MockInfo();
    try {
      File file = new File(PATH_MOCK_INFO);
      FileInputStream fis = new FileInputStream(file);
      InputStreamReader isr = new InputStreamReader(fis);
      BufferedReader br = new BufferedReader(isr);
      String line;
      while ((line = br.readLine()) != null) {
        // Only lines that split into exactly two parts are used. oaid=abc sets oaid to abc, while
        // oaid=a=b gives three parts and oaid= gives one, so both are skipped. Unrecognised keys
        // are ignored.
        String[] split = line.split("=");
        if (split.length == 2) {
          String key = split[0];
          String value = split[1];
          if (key.equals("oaid")) {
            mockInfo.setOaid(value);
          } else if (key.equals("vaid")) {
            mockInfo.setVaid(value);
          } else if (key.equals("aaid")) {
            mockInfo.setAaid(value);
          }
        }
      }
      // 关闭流
      br.close();
      return mockInfo;
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }
    return mockInfo;
  }

  /**
   * Plain holder for the three identifiers; each field stays null unless set.
   */
  public static class MockInfo {

    private String oaid;
    private String vaid;
    private String aaid;

    public MockInfo() {}

    public MockInfo(String oaid, String vaid, String aaid) {
      this.oaid = oaid;
      this.vaid = vaid;
      this.aaid = aaid;
    }

    public String getOaid() {
      return oaid;
    }

    public void setOaid(String oaid) {
      this.oaid = oaid;
    }

    public String getVaid() {
      return vaid;
    }

    public void setVaid(String vaid) {
      this.vaid = vaid;
    }

    public String getAaid() {
      return aaid;
    }

    public void setAaid(String aaid) {
      this.aaid = aaid;
    }

    @Override
    public String toString() {
      return "MockInfo{" + "oaid='" + oaid + '\'' + ", vaid='" + vaid + '\'' + ", aaid='" + aaid + '\'' + '}';
    }
  }
}
