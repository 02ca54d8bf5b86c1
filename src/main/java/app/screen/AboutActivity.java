package app.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valretro.common.proxy.ActivityProxy;

import app.res2.R.color;
import app.res2.R.id;
import app.res2.R.layout;

import app.dialogs.FileOpener;
import app.dialogs.ManifestUtils;
import app.main.AppConfig;
import app.main.TubeApplication;

import java.util.Calendar;

public final class AboutActivity extends ActivityProxy {

    // 打开 AboutActivity
    public static void launch(Context context) {
        // The intent for this class comes from ActivityProxy.createIntent and is started at once
        // from whatever context the caller passes.
        Intent intent = ActivityProxy.createIntent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    // 反馈按钮点击
    public void feedback(View view) {
        String app = getContext().getPackageName();
        // Concatenating with an empty string turns the version code into text, so 123 becomes
        // "123".
        String vc = "" + ManifestUtils.getVersionCode(getContext());
        String vn = ManifestUtils.getVersionName(getContext());
        String cpu = FileOpener.getCpuInfo();

        String subject = "Tincat Tube Feedback";
        // The placeholder line and the five newlines after it leave blank room for the user to
        // type above the diagnostic lines.
        String body = "write your feedback here";
        body += "\n";
        body += "\n";
        body += "\n";
        body += "\n";
        body += "\n";
        body += "Package: " + app;
        body += "\n";
        body += "VersionCode: " + vc;
        body += "\n";
        body += "VersionName: " + vn;
        body += "\n";
        body += "CPU: " + cpu;

        // The recipient comes from AppConfig, so the target address can change without touching
        // this screen.
        FileOpener.sendEmail(getActivity(), AppConfig.getFeedbackEmail(getContext()), subject, body);
    }

    // 页面创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewTyped lookups below, or they would find no
        // views.
        setContentView(layout.activity_about);

        // Context.getColor(int) and Window.setStatusBarColor both need a platform level new enough
        // to have them (API 23 and 21).
        int colorStatusBar = getActivity().getColor(color.status_bar);
        getActivity().getWindow().setStatusBarColor(colorStatusBar);

        String title = TubeApplication.get(getContext()).isPro() ? "Tincat Tube Pro" : "Tincat Tube";

        TextView tvApp = findViewTyped(id.about_app_name, TextView.class);
        tvApp.setText(title);

        TextView tvVersion = findViewTyped(id.about_version, TextView.class);
        tvVersion.setText("Version " + ManifestUtils.getVersionName(getContext()));

        TextView tvCpu = findViewTyped(id.about_cpu, TextView.class);
        tvCpu.setText(FileOpener.getCpuInfo());

        TextView tvDevice = findViewTyped(id.about_device, TextView.class);
        // The manufacturer is upper-cased and joined with the model and release by spaces, so
        // "xyz", "M1" and "13" give "XYZ M1 Android 13".
        String deviceInfo = Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
        tvDevice.setText(deviceInfo);

        TextView tvCopyright = findViewTyped(id.about_copyright, TextView.class);
        // The year is read from the calendar each time the screen is created, so the line follows
        // the current year.
        String txtCopyright = "© " + Calendar.getInstance().get(Calendar.YEAR) + " Acme Labs. all rights reserved";
        tvCopyright.setText(txtCopyright);
    }

    // 隐私政策点击
    public void privacy(View view) {
        String url = "https://www.acmelabs.example/app/tube/policy.html";
        FileOpener.openUrl(getContext(), url);
    }

    // 打开分享窗口
    public void share(View view) {
        // The chooser title is fixed, and the shared text is fetched from AppConfig.
        FileOpener.shareText(getActivity(),
                "Share Tincat Tube",
                AppConfig.getShareText(getContext()));
    }

}
