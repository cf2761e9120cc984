/*
 * Resolves a voice attachment path to a local PCM file that can be played. It looks first in the
 * PCM cache directory, then in the SPX cache directory, where a match is decoded to PCM. If
 * neither has it, it downloads the SPX file. Cache file names come from the attachment path with
 * both kinds of slash replaced by underscores, and FileUtils.spx2pcm maps that SPX name to its PCM
 * name. play hands the file to VoicePlayer, either at once or from the download callback. getVcUrl
 * returns the path instead, or an empty string when it has to start a download.
 */
package com.jalriza.healthtree.toolbox;

import android.content.Context;

import com.jalriza.sdk.speex.Speex;

import java.io.File;

public class VoiceUtils {

    public static boolean play(final VoicePlayer player,final Speex speex,Context context,String vcPath){
        try {
            // Flattening both separators turns the whole attachment path into one file name, e.g.
            // "a/b\c.spx" becomes "a_b_c.spx", so it can be looked up directly in the cache
            // directory.
            String vcSPX=vcPath.replace("/","_");
            vcSPX=vcSPX.replace("\\","_");
            final String vcPCM=FileUtils.spx2pcm(vcSPX);
            final String pcmPath=FileUtils.getVoicePCMFilePath(context);
            final String spxPath=FileUtils.getVoiceSPXFilePath(context);
            File f=new File(pcmPath);
            File[] fs=f.listFiles();
            for(int a=0;a<fs.length;a++){
                File rowf=fs[a];
                if(rowf.getName().equals(vcPCM)){
                    // A zero-length cached file is skipped, so an empty entry falls through to the
                    // SPX cache or the download instead of being played.
                    if(rowf.length()>0){
                        player.play(rowf.getAbsolutePath());
                        return true;
                    }
                }
            }
            fs=new File(spxPath).listFiles();
            for(int a=0;a<fs.length;a++){
                File rowf=fs[a];
                if(rowf.getName().equals(vcSPX)){
                    if(rowf.length()>0){
                        File n=new File(pcmPath,vcPCM);
                        // Decoding into the PCM directory means the next call for the same path is
                        // served by the first loop, without decoding again.
                        speex.decode(rowf.getAbsolutePath(), n.getAbsolutePath());
                        player.play(n.getAbsolutePath());
                        return true;
                    }
                }
            }
            //下载音频
            String urlPath="http://api.clinic-service.example/healthtree-patient/resource/getAttachment/2.json?attachmentPath="+vcPath;
            // The download is saved under the flattened SPX name in the SPX cache, which is the
            // name the second loop looks for on later calls.
            final File savaFile=new File(spxPath,vcSPX);
            DownFileListener downFileListener=new DownFileListener() {

                @Override
                public void finishOperate() {
                    try {
                        File n=new File(pcmPath,vcPCM);
                        // Runs only after the download completes, so decoding and playback happen
                        // here, after play has already returned false; any failure is only
                        // printed.
                        speex.decode(savaFile.getAbsolutePath(), n.getAbsolutePath());
                        player.play(n.getAbsolutePath());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void beingOperate(long zongLength, long readLength) {

                }

                @Override
                public void appearException(Exception e) {

                }
            };
            FileDownloadUtils download = new FileDownloadUtils();
            download.downFile(urlPath,savaFile.getAbsolutePath(),1,downFileListener);
        }catch (Exception e){
            e.printStackTrace();
            // false covers both an exception and the download branch; true means playback was
            // started before this method returned.
            return false;
        }
        return false;
    }

    public static String getVcUrl(Speex speex,Context context,String vcPath){
        String vcSPX=vcPath.replace("/", "_").replace("\\","_");
        final String vcPCM=FileUtils.spx2pcm(vcSPX);
        final String vcpcmPath=FileUtils.getVoicePCMFilePath(context);
        File f=new File(vcpcmPath);
        // Unlike play, this loop and the next accept a match without checking its length.
        File[] fs=f.listFiles();
        for(int a=0;a<fs.length;a++){
            File rowf=fs[a];
            if(rowf.getName().equals(vcPCM)){
                return rowf.getAbsolutePath();
            }
        }
        fs=new File(FileUtils.getVoiceSPXFilePath(context)).listFiles();
        for(int a=0;a<fs.length;a++){
            File rowf=fs[a];
            if(rowf.getName().equals(vcSPX)){
                File n=new File(FileUtils.getVoicePCMFilePath(context),vcPCM);
                speex.decode(rowf.getAbsolutePath(), n.getAbsolutePath());
                return n.getAbsolutePath();
            }
        }
        //下载音频
        String urlPath="http://api.clinic-service.example/healthtree-patient/resource/getAttachment/2.json?attachmentPath="+vcPath;
        final File savaFile=new File(FileUtils.getVoiceSPXFilePath(context),vcSPX);
        DownFileListener downFileListener=new DownFileListener() {

            @Override
            public void finishOperate() {
            }

            @Override
            public void beingOperate(long zongLength, long readLength) {

            }

            @Override
            public void appearException(Exception e) {

            }
        };
        FileDownloadUtils download = new FileDownloadUtils();
        // The listener does nothing on completion, so the file is not decoded here; a later call
        // finds the saved SPX file in the second loop and decodes it then.
        download.downFile(urlPath,savaFile.getAbsolutePath(),2,downFileListener);
        return "";
    }


}
