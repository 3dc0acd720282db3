/*
 * Downloads a photo or video over HTTPS with a bearer token and saves it to device storage for the
 * Capacitor web layer. save lets only one request run at a time through the saving flag and passes
 * the work to a single background thread. download checks the address, token, status, MIME type
 * and size. On Android 10 and newer it streams the file into a hidden MediaStore entry; on older
 * versions it buffers it in a cache file and opens the system create-document picker, whose result
 * documentCreated copies on the same thread. clean deletes the cache file and releases the flag.
 */
package ru.velsaria.connect;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name="MediaSave")
public class MediaSavePlugin extends Plugin{
/**
 * True while a save is running. It is reset by clean or by the direct success return on newer
 * Android.
 */
private final AtomicBoolean saving=new AtomicBoolean();
private final ExecutorService worker=Executors.newSingleThreadExecutor();
/**
 * Cache file shared between download and documentCreated. The single-thread worker keeps their
 * file work in order.
 */
private File pending;

@PluginMethod
public void save(PluginCall call){
// A second call is rejected without touching the flag, because the first save still owns it.
if(!saving.compareAndSet(false,true)){call.reject("Сохранение уже выполняется");return;}
worker.execute(()->download(call));
}

private void download(PluginCall call){
String name="Libera",type="";
Uri media=null;
HttpURLConnection c=null;
try{
// Account bearer is allowed only to the project API over HTTPS.
URL u=new URL(call.getString("url",""));
// Port -1 means the URL has no explicit port, so only the default HTTPS port is accepted.
boolean canonical=u.getProtocol().equals("https")&&u.getHost().equals("media.example")&&(u.getPort()==-1||u.getPort()==443);
if(!canonical||!u.getPath().equals("/api/files")||u.getUserInfo()!=null)throw new IOException("Недопустимый адрес фото");
String token=call.getString("token","");
if(token.isEmpty()||token.contains("\r")||token.contains("\n"))throw new IOException("Войдите в приложение заново");
c=(HttpURLConnection)u.openConnection();
// With redirects off, any 3xx response falls into the non-200 error below, so the bearer header is
// sent only to the checked host.
c.setInstanceFollowRedirects(false);
c.setConnectTimeout(20000);
c.setReadTimeout(30000);
c.setRequestProperty("Authorization","Bearer "+token);
// Compression must never change the declared byte count under us.
c.setRequestProperty("Accept-Encoding","identity");
int code=c.getResponseCode();
// For example, 403 gives the sign-in message, 404 the gone message, and 500 a message that
// includes the code.
if(code!=200)throw new IOException(code==401||code==403?"Нет доступа к фото. Войдите заново":code==404?"Фото больше недоступно":"Сервер не отдал фото ("+code+")");
String raw=c.getContentType();
// A header such as "Image/JPEG; charset=x" becomes "image/jpeg". With no header, type stays empty
// and fails the check below.
if(raw!=null)type=raw.split(";")[0].trim().toLowerCase(Locale.ROOT);
if(!type.matches("(image/(jpeg|png|webp|gif|heic|heif)|video/(mp4|webm|quicktime))"))throw new IOException("Сервер вернул не фото или видео");
// The length is -1 when it is unknown, and then only copy enforces the size cap.
long length=c.getContentLengthLong();if(length>100*1024*1024)throw new IOException("Максимум 100 МБ на файл");
// Path separators, reserved characters and control characters become underscores. An empty name,
// "." or ".." keeps the default.
String requested=call.getString("name","Libera").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]","_");
if(!requested.isEmpty()&&!requested.equals(".")&&!requested.equals(".."))name=requested;
// Keeps the last 160 characters, so the extension survives. A 200-character name loses its first
// 40.
if(name.length()>160)name=name.substring(name.length()-160);

if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
pending=File.createTempFile("libera-save-",".media",getContext().getCacheDir());
try(InputStream in=c.getInputStream();OutputStream out=new FileOutputStream(pending)){copy(in,out,length);}
}else{
ContentValues v=new ContentValues();v.put(MediaStore.MediaColumns.DISPLAY_NAME,name);v.put(MediaStore.MediaColumns.MIME_TYPE,type);
// IS_PENDING=1 hides the entry from other apps until the bytes are written.
v.put(MediaStore.MediaColumns.RELATIVE_PATH,type.startsWith("video/")?"Movies/Libera":"Pictures/Libera");v.put(MediaStore.MediaColumns.IS_PENDING,1);
media=getContext().getContentResolver().insert(type.startsWith("video/")?MediaStore.Video.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI,v);
if(media==null)throw new IOException("Не удалось создать файл в галерее");
try(InputStream in=c.getInputStream();OutputStream out=getContext().getContentResolver().openOutputStream(media)){copy(in,out,length);}
v.clear();v.put(MediaStore.MediaColumns.IS_PENDING,0);
// Exactly one updated row confirms the entry is now visible.
if(getContext().getContentResolver().update(media,v,null,null)!=1)throw new IOException("Галерея не подтвердила сохранение");
// media is nulled so the catch cannot delete an entry that saved successfully.
call.resolve(new JSObject().put("uri",media.toString()).put("location",type.startsWith("video/")?"Movies/Libera":"Pictures/Libera"));saving.set(false);media=null;return;
}

Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,name);
// The picker must be started on the UI thread, and its result arrives in documentCreated.
getActivity().runOnUiThread(()->{try{startActivityForResult(call,intent,"documentCreated");}catch(Exception e){clean();call.reject("Не удалось открыть выбор папки",e);}});
}catch(Exception e){if(media!=null)try{getContext().getContentResolver().delete(media,null,null);}catch(Exception ignored){}clean();call.reject(e.getMessage()==null?"Не удалось сохранить. Проверьте сеть и свободное место":e.getMessage());}
finally{if(c!=null)c.disconnect();}
}

static void copy(InputStream in,OutputStream out,long declared) throws IOException{
if(in==null||out==null)throw new IOException("Файл недоступен");long total=0,deadline=System.currentTimeMillis()+300000L;byte[]buffer=new byte[65536];int n;
// Caps the download at 100 MiB (104,857,600 bytes) and five minutes in total, checked after each
// 64 KiB read.
while((n=in.read(buffer))!=-1){total+=n;if(total>100*1024*1024||System.currentTimeMillis()>deadline)throw new IOException("Загрузка прервана: превышен размер или время ожидания");out.write(buffer,0,n);}
// Rejects an empty stream, and rejects a known length that differs from the bytes read.
if(total==0||declared>=0&&total!=declared)throw new IOException("Фото загрузилось не полностью. Повторите сохранение");
}

@ActivityCallback private void documentCreated(PluginCall call,ActivityResult result){
// A null call means the saved call was lost, so only the cleanup runs.
if(call==null){clean();return;}Uri target=result.getData()==null?null:result.getData().getData();
if(result.getResultCode()!=Activity.RESULT_OK||target==null){clean();call.reject("Сохранение отменено");return;}
worker.execute(()->{
// Passing the file's own length as the declared size catches a short copy.
try(InputStream in=new FileInputStream(pending);OutputStream out=getContext().getContentResolver().openOutputStream(target)){copy(in,out,pending.length());call.resolve(new JSObject().put("uri",target.toString()).put("location","выбранная папка"));}
catch(Exception e){try{DocumentsContract.deleteDocument(getContext().getContentResolver(),target);}catch(Exception ignored){}call.reject("Не удалось записать файл в выбранную папку",e);}
finally{clean();}
});
}

/**
 * Runs on every failure and after the picker copy, so the next save can start.
 */
private void clean(){if(pending!=null){pending.delete();pending=null;}saving.set(false);}
/**
 * shutdown refuses new tasks but lets queued ones finish.
 */
@Override protected void handleOnDestroy(){worker.shutdown();super.handleOnDestroy();}}
