/*
 * Static bridge that gives device identifiers, memory statistics, launch-intent extras, clipboard,
 * email and share actions to its callers. Most entry points wrap one call in a catch of Throwable,
 * send failures to logError, and return a fallback such as null, false, "unknown" or -1. The
 * context and activity come from ContextHolder, which setContext fills, so calls that need them
 * depend on setContext having run. Memory figures are collected into a JSONObject through safeAdd,
 * which drops any put that fails.
 */
package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Toast;

import com.vallalix.android.common.JsonHttpService;
import com.vallalix.android.common.XGameSyncService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class PGDJavaUtility {
   /**
    * The context is stored before the advertising ID load starts, so the load can rely on it; if
    * storing throws, the load is skipped and only the error is logged.
    */
   public static void setContext(Context ctx) {
      try {
         ContextHolder.setContext(ctx);
         Identifiers.loadGooglePlayAdvertisingId(ctx);
      } catch (Throwable ex) {
         logError("setContext", ex);
      }
   }

   public static String getUDID() {
      try {
         return UDID.getUDID();
      } catch (Throwable ex) {
         logError("getUDID", ex);
      }
      return null;
   }

   public static String getHardwareUDID() {
      try {
         return UDID.getHardwareUDID();
      } catch (Throwable ex) {
         logError("getHardwareUDID", ex);
      }
      return null;
   }

   public static String getIdentifiersJSON() {
      try {
         // A new Identifiers object is built from the held context on each call, so nothing is
         // cached here between calls.
         return new Identifiers(ContextHolder.getContext()).getIdentifiersJson();
      } catch (Throwable ex) {
         logError("getIdentifiersJSON", ex);
      }
      return null;
   }

   /**
    * Indicates whether Ad tracking is enabled for the user.  Uses Google Play
    * Services
    *
    * @return whether Ad tracking is enabled, false on error
    */
   public static boolean isAdvertisingIdTrackingEnabled() {
      try {
         // A null result from getGooglePlayAdvertisingId throws a NullPointerException here, which
         // the catch turns into false.
         return Identifiers.getGooglePlayAdvertisingId().isTrackingEnabled();
      } catch (Throwable ex) {
         logError("isAdvertisingIdTrackingEnabled", ex);
         return false;
      }
   }

   /**
    * Return the device name from the build information
    * @return the build device name, or "unknown" on error
    */
   public static String getBuildDevice(){
      try {
          return android.os.Build.DEVICE;
      } catch (Throwable ex) {
          logError("getBuildDevice", ex);
          return "unknown";
      }
   }

   public static String getReferrerUrl() {
      try {
         // Returns the stored referrer preference, or null if none has been written.
         return new UserPreferences(ContextHolder.getContext()).getReferrerUrl();
      } catch (Throwable ex) {
         logError("getReferrerUrl", ex);
      }
      return null;
   }

   public static String getLaunchIntentStringExtra(String key) {
      try {
         // A missing activity or intent falls through to the null return, the same result as an
         // absent key.
         Activity a = ContextHolder.getActivity();
         if (a != null) {
            Intent intent = a.getIntent();
            if (intent != null) {
               return intent.getStringExtra(key);
            }
         }
      } catch (Throwable ex) {
         logError("getLaunchIntentStringExtra", ex);
      }
      return null;
   }

   /**
    * Removing the extra changes the activity's own intent, so later calls to
    * getLaunchIntentStringExtra with the same key return null.
    */
   public static void removeLaunchIntentExtra(String key) {
      try {
         Activity a = ContextHolder.getActivity();
         if (a != null) {
            Intent intent = a.getIntent();
            if (intent != null) {
               intent.removeExtra(key);
            }
         }
      } catch (Throwable ex) {
         logError("removeLaunchIntentExtra", ex);
      }
   }

   public static void launchApplication(String packageName) {
      try {
         AndroidXPromoUtility.launchApplication(packageName);
      } catch (Throwable ex) {
         logError("launchApplication", ex);
      }
   }

   public static boolean isApplicationInstalled(String packageName) {
      try {
         return AndroidXPromoUtility.isApplicationInstalled(packageName);
      } catch (Throwable ex) {
         logError("isApplicationInstalled", ex);
      }
      return false;
   }

   public static String getBinarySignature() {
      try {
         return SignatureHelper.getSignatureHash(ContextHolder.getContext());
      } catch (Throwable ex) {
         logError("getBinarySignature", ex);
      }
      // Falls back to "unknown" rather than null, matching getBuildDevice.
      return "unknown";
   }

   // Memory methods
   public static String getMemoryInfoJson() {
      try {
         return getMemoryInfoJsonHelper();
      } catch (Throwable ex) {
         logError("getMemoryInfoJson", ex);
      }
      return null;
   }

   // Helper for getMemoryInfoJson
   private static String getMemoryInfoJsonHelper() {
      // Only the current process id is queried, so at most one MemoryInfo entry comes back and
      // only mi[0] is read.
      int[] pids = new int[] { android.os.Process.myPid() };
      ActivityManager am = (ActivityManager) ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
      Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(pids);

      JSONObject jsonData = new JSONObject();
      // When no entry comes back, no keys are added and the method returns null.
      if (mi.length > 0) {
         // Iterate through the different properties
         String[] memKeys = new String[] {
               "dalvikPrivateDirty", "dalvikPss", "dalvikSharedDirty",
               "nativePrivateDirty", "nativePss", "nativeSharedDirty",
               "otherPrivateDirty", "otherPss", "otherSharedDirty",
               "otherDev", "totalPrivateDirty", "totalPss", "totalSharedDirty",
         };
         // The index selects both the key and the switch case, so the memKeys order must match the
         // case numbers; for example, i = 4 writes mi[0].nativePss under "nativePss". Reordering
         // the array would label values wrongly.
         for (int i = 0; i < memKeys.length; ++i) {
            // Each key has its own try, so a field that throws is recorded as 0 and the remaining
            // keys are still added.
            try {
               switch (i) {
               case 0: safeAdd(jsonData, memKeys[i], mi[0].dalvikPrivateDirty); break;
               case 1: safeAdd(jsonData, memKeys[i], mi[0].dalvikPss); break;
               case 2: safeAdd(jsonData, memKeys[i], mi[0].dalvikSharedDirty); break;
               case 3: safeAdd(jsonData, memKeys[i], mi[0].nativePrivateDirty); break;
               case 4: safeAdd(jsonData, memKeys[i], mi[0].nativePss); break;
               case 5: safeAdd(jsonData, memKeys[i], mi[0].nativeSharedDirty); break;
               case 6: safeAdd(jsonData, memKeys[i], mi[0].otherPrivateDirty); break;
               case 7: safeAdd(jsonData, memKeys[i], mi[0].otherPss); break;
               case 8: safeAdd(jsonData, memKeys[i], mi[0].otherSharedDirty); break;
               // otherDev is always reported as 0.
               case 9: safeAdd(jsonData, memKeys[i], 0); break;
               case 10: safeAdd(jsonData, memKeys[i], mi[0].getTotalPrivateDirty()); break;
               case 11: safeAdd(jsonData, memKeys[i], mi[0].getTotalPss()); break;
               case 12: safeAdd(jsonData, memKeys[i], mi[0].getTotalSharedDirty()); break;
               }
            } catch (Throwable ex) {
               // value not available, report it as 0
               safeAdd(jsonData, memKeys[i], 0);
            }
         }
      }

      // With one entry, all 13 keys are normally present; null is returned only when nothing was
      // added.
      return jsonData.length() > 0 ? jsonData.toString() : null;
   }

   public static void syncFiles() {
      try {
         XGameSyncService.triggerSelf();
      } catch (Throwable ex) {
         logError("syncFiles", ex);
      }
   }


   public static void openDraftEmail(String to, String cc, String bcc, String subject, String body) {
      try {
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("message/rfc822");

         if (to != null) {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, to.split("\n"));
         }
         if (cc != null) {
            intent.putExtra(android.content.Intent.EXTRA_CC, cc.split("\n"));
         }
         if (bcc != null) {
            intent.putExtra(android.content.Intent.EXTRA_BCC, bcc.split("\n"));
         }
         if (subject != null) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
         }
         if (body != null) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
         }

         // FLAG_ACTIVITY_NEW_TASK lets the email app start in its own task.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // If there is no current activity, the NullPointerException is caught and logged, and no
         // draft opens.
         ContextHolder.getActivity().startActivity(intent);
      } catch (Throwable ex) {
         logError("openDraftEmail", ex);
      }
   }


   public static void copyTextToClipBoard(String text){
      // API level 11 and later use ClipData, with the text serving as both label and content;
      // older levels use the text-only clipboard service.
      if (android.os.Build.VERSION.SDK_INT >= 11){
         ClipboardManager clipboard = (ClipboardManager) ContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
         ClipData clip = ClipData.newPlainText(text, text);
         clipboard.setPrimaryClip(clip);
      } else {
         android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
         clipboard.setText(text);
      }
      // The confirmation toast is shown after either branch has copied the text.
      Toast.makeText(ContextHolder.getContext(), "Text copied. Use 'Paste' to add it to your messages!", Toast.LENGTH_SHORT).show();
   }

   public static void openShareView(String subject, String body, String path, String mimeType) {
      try {
         File screenshot = null;
         // A null or empty path sends the share without an attachment.
         if (path != null && path.length() != 0) {
            File sdcard = Environment.getExternalStorageDirectory();
            screenshot = new File(path);
            // A file outside the external storage root is copied into a "tmp" folder there under
            // the same name, replacing any earlier copy, and that copy is attached; e.g. a path
            // like /data/app/files/shot.png becomes <external storage>/tmp/shot.png.
            if (!screenshot.getAbsolutePath().startsWith(sdcard.getAbsolutePath())) {
               File tmpDir = new File(sdcard, "tmp");
               tmpDir.mkdirs();

               File tmpScreenshot = new File(tmpDir, screenshot.getName());
               FileUtils.copyFile(screenshot, tmpScreenshot);
               screenshot = tmpScreenshot;
            }
         }

         Intent intent = new Intent(android.content.Intent.ACTION_SEND);
         intent.setType(mimeType);
         // Subject and body are added even when null, unlike the null checks in openDraftEmail.
         intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
         intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         if (screenshot != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshot));
         }
         // The intent is wrapped in a chooser titled "Send using:", so the user picks the target
         // app.
         ContextHolder.getActivity().startActivity(Intent.createChooser(intent, "Send using:"));
      } catch (Throwable ex) {
         logError("openShareView", ex);
      }
   }

   public static void triggerHttpService() {
       try {
           JsonHttpService.trigger();
       } catch (Throwable ex) {
           logError("triggerHttpService", ex);
       }
   }

   /**
    * Logging failures are swallowed, so reporting an error never throws back into the caller's
    * catch block.
    */
   private static void logError(String method, Throwable e) {
      try {
         PGLog.logx("PGDJavaUtility", "Error in method: " + method, e);
      } catch (Throwable ex) {
         // we really don't want a crash here, silence any errors trying to log an exception
      }
   }

   /**
    * A failed put leaves that key out of the JSON rather than stopping the caller's loop.
    */
   private static void safeAdd(JSONObject jsonData, String key, int value) {
      try {
         jsonData.put(key, value);
      } catch (Throwable e) {
         // ignored
      }
   }

   public static long elapsedRealtime() {
      try {
         return SystemClock.elapsedRealtime();
      }catch (Throwable e){
         PGDJavaUtility.logError("PGDJavaUtility: Error in getting elapsed real time.",e);
      }
      // -1 marks a failed clock read.
      return -1L;
   }
}
