/*
 * Writes text to a contactless card and reads it back through a reader module, showing each step
 * as a text log in the screen's box. onResume powers the module and registers an RFID listener on
 * a serial device, and onDestroy powers it off and removes the listener, so card calls are made
 * between the two. The read and write buttons run readCard or writeCard in an AsyncTask behind a
 * progress dialog and put the returned log into the content box. Writing stores the text as
 * GB2312-encoded Base64 ending in a star across the card's data blocks, and reading joins those
 * blocks again, decodes them and splits the text into fields on vertical bars.
 */
package com.mq.nfctool;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garnotix.RInt;
import com.garnotix.m10a.gpio.M10A_GPIO;
import com.mq.nfctool.rfid.io.cmd._14443ACommApi;
import com.mq.nfctool.rfid.io.service.ERROR;
import com.mq.nfctool.rfid.io.service.IOManager;
import com.mq.nfctool.rfid.io.service.Tools;
import com.mq.nfctool.rfid.io.util.PlaySound;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RWActivity extends AppCompatActivity {
    private static final String TAG = "RWActivity";

    /**
     * Holds the text to write and, after any read or write, the log that task returned.
     */
    private EditText mTvContent;
    private TextView mTvMsg;

    private ProgressDialog mProgressDialog;
    private String mTagText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rw);

        mTvContent = findViewById(R.id.tv_content);
        mTvMsg = findViewById(R.id.tv_msg);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so power-on and listener registration repeat each time the screen
        // returns to the front.
        prepareWork();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }


    /**
     * 初始化工作
     */
    public void prepareWork() {
        M10A_GPIO.PowerOn();
        M10A_GPIO._14443_SwitchSerialPort();
        IOManager.INSTANCE.addRfidListener(null, "/dev/ttyHSL1");
    }

    /**
     * 结束工作时调用
     */
    public void endWork() {
        M10A_GPIO.PowerOff();
        IOManager.INSTANCE.removeRfidListener();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown happens only here, so the module stays powered while the activity is paused.
        endWork();
    }


    /**
     * Clears the box and prompts for the card again; no card call is made.
     */
    public void onClick(View view) {
        mTvContent.setText("");
        mTvMsg.setText("请重新放卡");
    }

    @SuppressLint("StaticFieldLeak")
    public void onWriteClick(View view) {

        final String newCardInfo = mTvContent.getText().toString();
        // An empty box stops before the dialog is shown or the card is touched.
        if (newCardInfo.length() == 0) {
            Toast.makeText(this, "请输入写卡内容", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog();
        AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {

                // Runs on a background thread, so the blocking card calls stay off the UI thread.
                return writeCard(strings[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                dismissProgressDialog();

                // The log replaces the typed text in the box.
                mTvContent.setText(s);
                mTvMsg.setText("写卡结束");
                PlaySound.playMedia(getApplicationContext());
            }
        };
        asyncTask.execute(newCardInfo);
    }

    /**
     * Shared by writeCard and readCard: both pass them to InitMifare, then use uid for
     * authentication and card_type.value for each block access. If InitMifare fails, the error is
     * logged and the earlier values are still used.
     */
    RInt card_type= new RInt(0);
    byte[] uid= new byte[7];

    /**
     * Returns a log of every step. Blocks 0 to 63 are visited in groups of four; block 0 and the
     * last block of each group are skipped, leaving 47 writable blocks, room for 752 encoded
     * characters.
     */
    public String writeCard(String newCardInfo) {
        StringBuilder sb = new StringBuilder();
        String ver = _14443ACommApi.ISO14443A_ReadVersion();
        sb.append("版本号：").append(ver).append("\n");

        int ret;
        // Verifying the card
        RInt len = new RInt(0);
        ret = _14443ACommApi.ISO14443A_InitMifare(card_type,uid,len);
        if (ret != 0) {
            sb.append("读Uid失败,错误码：").append(ERROR.format((byte) ret)).append("\n");
        } else {
            //********************Get UID Card***********************
            String UID = Tools.bytesToHexString(uid);
            sb.append("Uid：").append(UID).append("\n");
        }

        try {
            // The star marks the end of the text because it is not a Base64 character; readCard
            // cuts the text at it.
            String encCardInfo = Base64.encodeToString(newCardInfo.getBytes("gb2312"), Base64.DEFAULT);
            encCardInfo += "*";
//        根据正则表达式的规则，去除空格换行符
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(encCardInfo);
            encCardInfo = m.replaceAll("");
            // The star makes the length at least 1, so there is always a chunk to write.
            int encLength = encCardInfo.length();
            sb.append("加密后的数据：").append(encCardInfo).append("\n");
            sb.append("数据长度").append(encLength).append("\n");

            // Example: 37 characters give count 2 and remainLen 5; blocks 1 and 2 get chunks 0 and
            // 1, block 4 gets the last 5 characters plus eleven '0's, and every later block gets
            // sixteen '0's.
            int count = encLength / 16;
            int remainLen = encLength % 16; //最后一个块需要写入的数据长度

            // Stays true until the short last chunk is written; after that, remaining blocks get
            // only padding.
            boolean flag = true;
            // Index of the next chunk; it advances only after a successful write, so a failed
            // block leaves its chunk for the next block.
            int k = 0;
            int j;
            for (int i = 0; i < 16; i++) {
                for (j = 0; j < 4; j++) {
                    byte byBlock = (byte) ((i * 4) + j);
                    if (i == 0 && j == 0) {
                        sb.append(byBlock).append("块是厂商信息，不写入");
                        continue;
                    } else if (j == 3) {
                        sb.append(byBlock).append("块是加密块，不写入");
                        continue;
                    }

                    // Every block is authenticated with the same fixed key; on failure the block
                    // is skipped and k stays put.
                    ret = _14443ACommApi.ISO14443A_Authentication((byte) 0, byBlock, uid,Tools.hexStringToBytes("FFFFFFFFFFFF"));
                    if (ret != 0) {
                        sb.append(byBlock).append("块认证失败，错误码：").append(ERROR.format((byte) ret)).append("\n");
                        continue;
                    }
                    String encodeData;
                    // The whole string is shorter than 16 characters; e.g. with remainLen 5 block
                    // 1 gets the 5 characters and eleven '0's.
                    if (count == 0 && byBlock == 1) {//表示只有一个数据块
                        flag = false;
                        encodeData = encCardInfo.substring(0, remainLen);
                        for (int l = 0; l < 16 - remainLen; l++) {
                            encodeData += "0";
                        }
                    } else {
                        if (k < count) {
                            encodeData = encCardInfo.substring(k * 16, k * 16 + 16);
                        } else {
                            // Reached when the short chunk is already written or the string filled
                            // only whole chunks; the zeros are padding that readCard treats as the
                            // end of a sector.
                            if (!flag || remainLen == 0) {
                                encodeData = "0000000000000000";
                            } else {
                                flag = false;
                                encodeData = encCardInfo.substring(k * 16, k * 16 + remainLen);
                                for (int l = 0; l < 16 - remainLen; l++) {
                                    encodeData += "0";
                                }
                            }
                        }
                    }

                    // Base64 characters, the star and '0' are all ASCII, so each chunk becomes
                    // exactly 16 bytes.
                    ret = _14443ACommApi.ISO14443A_WriteBlock(byBlock, encodeData.getBytes("gb2312"), card_type.value);
                    if (ret != 0) {
                        sb.append(byBlock).append("块写入失败,错误码:").append(ERROR.format((byte) ret)).append("\n");
                        // Ends this sector only. k has not advanced, so the next sector's first data
                        // block gets this chunk again, the short last one included.
                        if (k == count) {
                            // Restores the flag cleared before this write, so the short chunk is
                            // written again in the next sector.
                            flag = true;
                        }
                        break;
                    }
                    k++;
                    sb.append(byBlock).append("块写入成功").append("\n");
                }
            }

        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the log built so far is returned.
            e.printStackTrace();
        }

        return sb.toString();
    }


    @SuppressLint("StaticFieldLeak")
    public void onReadClick(View view) {
        showProgressDialog();
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                return readCard();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                dismissProgressDialog();

                mTvContent.setText(s);
                mTvMsg.setText("读卡结束");

                PlaySound.playMedia(getApplicationContext());
            }
        };
        asyncTask.execute();
    }

    /**
     * Reads every block and logs its hex, gathering the text of data blocks into sbResult, which
     * is then Base64-decoded and split into fields.
     */
    public String readCard() {
        StringBuilder sb = new StringBuilder();
        StringBuilder sbResult = new StringBuilder();
        String ver = _14443ACommApi.ISO14443A_ReadVersion();
        sb.append("版本号：").append(ver).append("\n");

        int ret;
        // Verifying the card
        RInt len = new RInt(0);
        ret = _14443ACommApi.ISO14443A_InitMifare(card_type,uid,len);
        if (ret != 0) {
            sb.append("读Uid失败,错误码：").append(ERROR.format((byte) ret)).append("\n");
        } else {
            //********************Get UID Card***********************
            String UID = Tools.bytesToHexString(uid);
            sb.append("Uid：").append(UID).append("\n");
        }


        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 4; j++) {
                byte byBlock = (byte) ((i * 4) + j);
                try {
                    // A fresh 16-byte buffer for each block, filled by ReadBlock.
                    byte[] byBuf = new byte[16];
                    ret = _14443ACommApi.ISO14443A_Authentication((byte) 0, byBlock, uid,Tools.hexStringToBytes("FFFFFFFFFFFF"));
                    if (ret != 0) {
                        sb.append(byBlock).append("块认证失败，错误码：").append(ERROR.format((byte) ret)).append("\n");
                        continue;
                    }
                    ret = _14443ACommApi.ISO14443A_ReadBlock(byBlock, byBuf, card_type.value);
                    if (ret != 0) {
                        sb.append(byBlock).append("块读取失败,错误码:").append(ERROR.format((byte) ret)).append("\n");
                        continue;
                    }
                    String block = Tools.bytesToHexString(byBuf);
                    sb.append(byBlock).append("块读取成功，数据：").append(block).append("\n");

                    // Block 0 and the last block of each group of four are only logged, matching
                    // the blocks writeCard skips.
                    if (i != 0 || j != 0) {
                        if (j < 3) {
                            String strRead = new String(byBuf, "gb2312");
                            // The star ends the encoded text, so the '0' padding after it is
                            // dropped; the scan still goes on to later blocks.
                            if (strRead.contains("*")) {
                                sbResult.append(strRead.substring(0, strRead.indexOf("*")));
                                continue;
                            }
                            // A full chunk without the star is taken whole.
                            if (!"0000000000000000".equals(strRead)) {
                                sbResult.append(strRead);
                                continue;
                            }
                            // 填充块，跳过本扇区剩余的块
                            break;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Returns the log without the field section.
                    return sb.toString();
                }
            }
        }

        try {
            sb.append("\n------------------------\n");
            sb.append("业务数据解析:\n");
            sb.append("字段数:");
            if (sbResult.length() != 0) {
                // The joined chunks rebuild writeCard's Base64 string, and decoding it as GB2312
                // restores the typed text.
                byte[] decode = Base64.decode(sbResult.toString().getBytes(), Base64.DEFAULT);
                String str = new String(decode, "gb2312");

                // String.split drops trailing empty strings, so "a|b|c" gives 3 fields but "a|b|"
                // gives 2.
                String[] split = str.split("\\|");

                sb.append(split.length).append("\n");
                for (int i = 0; i < split.length; i++) {
                    sb.append(split[i]).append("\n");
                }
            } else {
                // No data block held text, so the field count is 0.
                sb.append(0).append("\n");
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // IllegalArgumentException: the blocks do not hold Base64, as on a card written
            // otherwise, and no fields are decoded.
            e.printStackTrace();
        }
        return sb.toString();
    }


    public void showProgressDialog() {
        // One dialog is created on first use and reused for every read and write.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.show();
    }


    public void dismissProgressDialog() {
        // Does nothing if no dialog was ever shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
