/*
 * Displays the contents of the "log" file inside a download directory passed in the launch intent,
 * and copies the shown text to the clipboard on request. launchWithDownloadDir stores the
 * directory under "downloadDir", and onCreate reads it back to build the file path.
 */
package app.resolver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityProxy;

import java.io.File;

import org.apache.commons.io.FileUtils;

import app.dialogs.FileOpener;
import app.res2.R;

public final class LogActivity extends ActivityProxy {

    private TextView logView;


    public static void launchWithDownloadDir(Context context, String downloadDir) {
        Intent intent = createIntent(context, LogActivity.class);
        intent.putExtra("downloadDir", downloadDir);
        context.startActivity(intent);
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_log);

        logView = findViewTyped(R.id.tv_log, TextView.class);

        try {
            // The file name is appended without a separator, so the directory must end with "/":
            // "/x/.tasks/7/" gives "/x/.tasks/7/log".
            File logFile = new File(getIntent().getStringExtra("downloadDir") + "log");
            if (logFile.exists()) {
                // A read failure leaves the view empty and tells the user so.
                String text = FileUtils.readFileToString(logFile, "utf-8");
                logView.setText(text);
            } else {
                Toast.makeText(getContext(), "log file not exists", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "read log file failed", Toast.LENGTH_SHORT).show();
        }

    }

    public void copy(View view) {
        // Copies whatever the view holds, which is empty text when the log was missing or could
        // not be read.
        FileOpener.copyText(getContext(), logView.getText().toString());
        Toast.makeText(getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
    }

}
