// Stand-in for EasyAndroid's EasyPermissions (com.haoge.easyandroid.easy), written from this app's calls.
package com.haoge.easyandroid.easy;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission request: create(perms).callback { granted -> }.request(activity). The callback
 * gets true when every permission is held (at once if they already are), false otherwise.
 */
public final class EasyPermissions {

    public interface Callback {
        void onResult(boolean granted);
    }

    private static final String FRAGMENT_TAG = "EasyPermissions";
    private static final int REQUEST_CODE = 0x7E57;

    private final String[] permissions;
    private Callback callback;

    private EasyPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public static EasyPermissions create(String... permissions) {
        return new EasyPermissions(permissions);
    }

    public EasyPermissions callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void request(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            deliver(true);
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            deliver(true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.owner = this;
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        manager.executePendingTransactions();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    private void deliver(boolean granted) {
        if (callback != null) {
            callback.onResult(granted);
        }
    }

    /** Headless fragment that receives the system's permission result. */
    public static class PermissionFragment extends Fragment {

        EasyPermissions owner;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // After the activity is recreated the fragment comes back without its request.
            if (owner != null) {
                owner.deliver(granted);
            }
        }
    }
}
