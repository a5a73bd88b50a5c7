/*
 * Both public request methods go through one private builder, which hands the caller's rationale
 * and the granted and denied actions to AndPermission for the given runtime permissions.
 */
package com.bravano.vvportal.helper;

import androidx.fragment.app.Fragment;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

/**
 * Runtime permissions through AndPermission.
 */
public class PermissionHelper {

    public static void requestStorage(Fragment fragment, Rationale<List<String>> rationale, Action<List<String>> granted, Action<List<String>> denied) {
        // The whole storage group is asked for at once.
        request(fragment, rationale, granted, denied, Permission.Group.STORAGE);
    }

    public static void requestCamera(Fragment fragment, Rationale<List<String>> rationale, Action<List<String>> granted, Action<List<String>> denied) {
        request(fragment, rationale, granted, denied, Permission.CAMERA);
    }

    /**
     * The fragment scopes the request; the action that runs depends on whether the permissions end
     * up granted or denied.
     */
    private static void request(Fragment fragment, Rationale<List<String>> rationale, Action<List<String>> granted, Action<List<String>> denied, String... permissions) {
        AndPermission.with(fragment).runtime().permission(permissions)
                .rationale(rationale).onGranted(granted).onDenied(denied).start();
    }
}
