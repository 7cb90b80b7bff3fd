/*
 * Checks and requests the app's three runtime permissions: storage writing, audio recording and
 * phone state. Run as an AsyncTask with a Context and one permission name, it checks that
 * permission in the background, and if it is denied, onPostExecute shows a notice dialog that
 * requests it. The show methods instead list all three with their current grant state as
 * checkboxes, record the ticks in permissionDOs and request the ticked ones. permissions, notiMsgs
 * and permissionDOs are matched by position. mContext is set only in doInBackground, and the
 * notice and Toast code depends on it.
 */
package com.vallador.wordtalk.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper extends AsyncTask<Object, Void, Integer> {

    /**
     * 권한Code
     */
    public static final int REQ_PERMISSION_WRITE_STORAGE = 1010;


    public interface OnPermissionTaskCompleted{
        void onTaskCompleted();
    }

    /**
     * Pairs a permission with its notice message and whether its checkbox is currently ticked.
     */
    class PermissionDO {
        String permission;
        String notiMsg;
        boolean isSelected = false;

        public PermissionDO(String permission, String notiMsg, boolean isSelected) {
            this.permission    = permission;
            this.notiMsg   = notiMsg;
            this.isSelected = isSelected;
        }
    }

    private Context mContext;
    private String  mDialogTitle = "워드톡 필수 권한 확인";
    private String  mPermission  = "";
    private int     mPermissionIndex = -1;
    /**
     * Permission labels longer than this are cut to their first 20 characters before they are
     * shown.
     */
    private final static int MAX_PERMISSION_LABEL_LENGTH = 20;
    /**
     * This order sets the index used by notiMsgs, permissionDOs and the checkbox rows, so an entry
     * added here needs a message at the same position below.
     */
    private final static List<String> permissions = Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    private final static List<String> notiMsgs = Arrays.asList(
            "원어민발음받기, 단어장백업, 다음단어장 다운로드,연상이미지사용을 위해 저장공간에 접근할 수 있는 권한이 필요합니다.",
            "발음을 녹음하여 듣기위한 권한이 필요합니다",
            "학습시 전화수신상태 확인을 위한 권한이 필요합니다");

    public final static String PERMISSION_ALL = "PERMISSION_ALL";

    /**
     * Double-brace initialisation builds one unticked PermissionDO per permission for each helper
     * instance, in list order.
     */
    private ArrayList<PermissionDO> permissionDOs = new ArrayList<PermissionDO>(){
        {
            for(int i = 0 ; i < permissions.size(); i++){
                add(new PermissionDO(permissions.get(i),notiMsgs.get(i),false));
            }
        }
    };

    /**
     * Confirming the dialog requests the single permission with code 23 from the Activity found
     * behind mContext.
     */
    public void showPermissionNotice(String title, String msg, final String permission){
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
        dlg.setTitle(title)
                .setMessage(msg).setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(scanForActivity(mContext), new String[]{permission}, 23);
            }
        });

        AlertDialog alertDialog = dlg.create();
        alertDialog.show();
    }

    /**
     * Reads mContext, so it works only after doInBackground has run; confirming opens the checkbox
     * dialog with the default title.
     */
    public void showAllPermissionNotice(){
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
        dlg.setTitle("권한 요청 안내").setMessage("원어민발음, 단어장백업, 연상이미지, 발음녹음등 워드톡의 다양한 기능을 이용하기 워한 권한들입니다." +
                "사용할 권한을 선택 후 승인버튼을 누르세요.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                show(mContext,mDialogTitle);
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dlg.create();
        alertDialog.show();
    }



    @Override
    protected Integer doInBackground(Object... params) {
        // Expects params[0] to be a Context and params[1] the permission name; toString accepts
        // any object there.
        mContext = (Context) params[0];
        mPermission = params[1].toString();

        Boolean isPermissionGranted = isPermissionGranted(mContext, mPermission);//현재 권한 승인 상태
        mPermissionIndex = getPermissionIndex(mPermission);
        // 0 means granted and -1 means denied; only -1 leads to a notice in onPostExecute.
        return isPermissionGranted ? 0 : -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if(result==-1) {
            // The message is chosen by the index found in doInBackground, so it matches the
            // checked permission's position in permissions.
            String notiMsg = notiMsgs.get(mPermissionIndex);
            showPermissionNotice(mDialogTitle, notiMsg, mPermission);
        }
    }

    /**
     * Linear search by equality; the loop bound matches because permissionDOs was built with one
     * entry per permission.
     */
    private int getPermissionIndex(String permission) {

        for ( int i = 0 ; i < permissionDOs.size() ; i++) {
            if (permission.equals(permissions.get(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the shared fixed list, whose order the checkbox rows and permissionDOs follow.
     */
    static List<String>
    getPermissionConstants(Context context) {//이거는 권한 중 어떤것들을 선택해서 승인까지 받아야 할지를 리스트로 구성한 것.
        return permissions;
    }

    private static List<PermissionInfo>
    getPermissions(Context context) {//permissions[] 배열을 PermissionInfo 형태로 저장하고 있는 곳
        List<PermissionInfo> perms = new ArrayList<PermissionInfo>();
        PackageManager packageManager = context.getPackageManager();
        for ( String permission : getPermissionConstants( context ) ) {
            try {
                // Unknown permissions are skipped, which would shift the labels against permissionDOs.
                PermissionInfo permInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                perms.add(permInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return perms;
    }

    /**
     * getPermissions is called twice, once to size the array and once to fill it; for example a
     * 25-character label keeps only its first 20 characters.
     */
    private static CharSequence[]
    getPermissionNames(Context context) {
        PackageManager packageManager = context.getPackageManager();
        CharSequence[] labels;
        labels = new CharSequence[getPermissions(context).size()];
        int i = 0;
        for ( PermissionInfo permInfo : getPermissions(context) ) {
            CharSequence label = permInfo.loadLabel(packageManager);

            if ( label.length() > MAX_PERMISSION_LABEL_LENGTH ) {
                label = label.subSequence(0, MAX_PERMISSION_LABEL_LENGTH);
            }

            labels[i++] = label;
        }
        return labels;
    }

    /**
     * Gives the initial checkbox states, one per permission in list order, read from the current
     * grant state.
     */
    private static boolean[]
    getPermissionsState(Context context) {
        boolean[] states;
        states = new boolean[getPermissionConstants(context).size()];
        int i = 0;
        for ( String permission : getPermissionConstants(context) ) {
            states[i++] = isPermissionGranted(context, permission);
        }
        return states;
    }

    public void
    show(final Context context) {
        show(context, null);
    }

    /**
     * The checkbox row index i is used directly as the permissionDOs index, which holds while the
     * labels line up with permissions.
     */
    public void
    show(final Context context, String title)   {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(title!=null)
            builder.setTitle( title );

        builder.setMultiChoiceItems( getPermissionNames(context),
                getPermissionsState( context ),
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean checked) {
                        permissionDOs.get(i).isSelected = checked;
                    }
                }
        ).setPositiveButton("승인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Two passes are needed: the first counts the ticked entries to size the array,
                // and the second fills it; with storage and phone state ticked, cnt is 2 and the
                // array holds those two names in list order.
                int cnt = 0;
                for(int i = 0; i < permissionDOs.size(); i++){
                    if(permissionDOs.get(i).isSelected){
                        cnt++;
                    }
                }

                if(cnt == 0){
                    // With nothing ticked, only the Toast appears and no request is made; it uses
                    // mContext, not the dialog's context.
                    Toast.makeText(mContext,"권한을 선택하세요",Toast.LENGTH_SHORT).show();return;
                }

                String[] selectedPermissions = new String[cnt];
                cnt = 0;
                for(int i = 0; i < permissionDOs.size(); i++){
                    if(permissionDOs.get(i).isSelected){
                        selectedPermissions[cnt++] = permissionDOs.get(i).permission;
                    }
                }
                ActivityCompat.requestPermissions(scanForActivity( context ), selectedPermissions, 23);
            }
        }).setNegativeButton("거부", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Behaves like show, but the request carries REQ_PERMISSION_WRITE_STORAGE whichever
     * permissions are ticked.
     */
    public void
    showAllNeedPermission(final Context context, String title)   {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(title!=null)
            builder.setTitle( title );

        builder.setMultiChoiceItems( getPermissionNames(context),
                getPermissionsState( context ),
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean checked) {
                        permissionDOs.get(i).isSelected = checked;
                    }
                }
        ).setPositiveButton("승인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                int cnt = 0;
                for(int i = 0; i < permissionDOs.size(); i++){
                    if(permissionDOs.get(i).isSelected){
                        cnt++;
                    }
                }

                if(cnt == 0){
                    Toast.makeText(mContext,"권한을 선택하세요",Toast.LENGTH_SHORT).show();return;
                }

                String[] selectedPermissions = new String[cnt];
                cnt = 0;
                for(int i = 0; i < permissionDOs.size(); i++){
                    if(permissionDOs.get(i).isSelected){
                        selectedPermissions[cnt++] = permissionDOs.get(i).permission;
                    }
                }
                ActivityCompat.requestPermissions(scanForActivity( context ), selectedPermissions, REQ_PERMISSION_WRITE_STORAGE); //필수권한을 요청할 때
            }
        }).setNegativeButton("거부", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity is found, and returns null for a
     * null context or one with no Activity behind it.
     */
    private static Activity
    scanForActivity(Context context) {
        if ( context == null )
            return null;

        else if ( context instanceof Activity)
            return (Activity) context;

        else if ( context instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) context).getBaseContext());

        return null;
    }

    public static boolean
    isPermissionGranted(Context context, String permission) {

        // Any result other than PERMISSION_GRANTED, including an app-op denial, gives false.
        return (PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED);
    }

    public static boolean
    areExplicitPermissionsRequired() {
        // Runtime requests apply from API level 23 onward; below that, permissions are granted at
        // install.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);     //안드로이드 6.0
    }
}
