/*
 * Requests and checks the microphone permission, plus the camera permission for video. Both
 * methods build the same list from isVideo.
 */
package com.jalbetra.finechat.rtc

import android.Manifest
import android.app.Activity
import android.os.Build
import com.dorritra.framework.utils.PermissionUtils

/**
 * 音视频权限申请管理器
 *
 */
object VideoChatPermissionHelper {
    const val CODE_REQUEST_PERMISSION=0x1112
    fun  requestPermission(activity:Activity,isVideo:Boolean){
        val us = if (isVideo){
            arrayOf(Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA)
        }else{
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }

        //大于android 6.0
        if (Build.VERSION.SDK_INT>=23){
            //申请权限，第一个参数是权限数组，第二个参数是请求码
            activity.requestPermissions(us, CODE_REQUEST_PERMISSION)
        }
    }
    /**
     * Checks audio only by default. Returns false at the first permission PermissionUtils reports
     * as not granted and true when all pass. For example, a video check with the camera denied
     * gives false.
     */
    fun checkPermissionsResult(isVideo:Boolean=false):Boolean{
        val us = if (isVideo){
            arrayOf(Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA)
        }else{
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
       us.forEach(){
           if (!PermissionUtils.isGranted(it)){
               return false;
           }
       }
        return true
    }
}
