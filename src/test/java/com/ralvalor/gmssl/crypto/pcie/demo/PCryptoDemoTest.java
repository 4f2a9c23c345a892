/*
 * Runs PCryptoDemo.main with no argument, with an unknown command and with "all", and asserts on
 * the text it prints, which StdoutCapture collects.
 */
package com.ralvalor.gmssl.crypto.pcie.demo;

import static org.junit.Assert.assertTrue;

import com.ralvalor.pcie.sdf.SdkUtils;
import com.ralvalor.pcie.sdf.StdoutCapture;

import org.junit.Test;

public class PCryptoDemoTest {

    @Test
    public void withoutACommandItPrintsUsageAndRefusesAnUnknownOne() throws Exception {
        assertTrue(StdoutCapture.of(() -> PCryptoDemo.main(new String[0]))
                .startsWith("Please insert method, Example: all."));
        assertTrue(StdoutCapture.of(() -> PCryptoDemo.main(new String[]{"sm5"})).contains("不支持的命令！"));
    }

    @Test
    public void allSignsVerifiesDecryptsAndMacs() throws Exception {
        String out = StdoutCapture.of(() -> PCryptoDemo.main(new String[]{"all"}));
        // 34 bytes: the 32-byte test string followed by "11", written in hex as it is expected to
        // appear after each decrypt label.
        String data = " >> len : 34 data : " + SdkUtils.getHexBinary("1234567812345678123456781234567811".getBytes());

        assertTrue(out.contains("sm2 is sign verify true"));
        assertTrue(out.contains("decryptEngine.decryptASN1" + data));
        assertTrue(out.contains("decryptEngine.decrypt" + data));
        assertTrue(out.contains("calculateMac success!"));
    }
}
