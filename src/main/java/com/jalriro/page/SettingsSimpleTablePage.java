/*
 * A settings table page built on AbstractSimpleTablePage with a BaseSimpleTableFragment. It
 * exposes helpers for the table: a file from AboutPage.createFile, a version string from the
 * package manager, and a way to launch RecoveryModePage with a token.
 */
package com.jalriro.page;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.RecoveryModePage;
import com.jalriro.page.simpletable.SimpleTableFragment;

import java.util.Locale;

public class SettingsSimpleTablePage extends AbstractSimpleTablePage<AbstractSimpleTablePage.BaseSimpleTableFragment> {

    public String createFile() {
        return AboutPage.createFile();
    }

    /**
     * Formats the version as name, " r", then code, so versionName "1.2" with versionCode 7 gives
     * "1.2 r7". Any exception while reading package info yields "Unknown".
     */
    public String getPackageVersion() {

        SimpleTableFragment frag = (SimpleTableFragment) getFragment();

        try {
            PackageInfo pi = EventLoop.getActivity().getPackageManager().getPackageInfo(EventLoop.getActivity().getPackageName(), 0);
            return String.format(Locale.getDefault(), "%s r%d", pi.versionName, pi.versionCode);
        } catch (Exception e) { }

        return "Unknown";
    }

    public void directUploadRecovery(String token) {
        // The token travels as the query of a relative URI set as the intent's data.
        Intent intent = new Intent(getFragment().getContext(), RecoveryModePage.class);
        intent.setData(Uri.parse("?token="+token));
        getFragment().startActivity(intent);
    }

    public SettingsSimpleTablePage() {
        super(new BaseSimpleTableFragment());
    }

}
