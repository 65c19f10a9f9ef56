/*
 * Shows a splash layout while a worker thread makes sure the bundled book is unpacked on external
 * storage and indexed in the database, then opens the reader. On first run the book directory is
 * wiped. If the directory is then missing, the zip asset is copied and unzipped, the book is
 * registered, its .clg catalog tree is walked to collect .tit files, and each parsed entry is
 * stored through ReadBookDBTools. The thread reaches the UI only through Handler messages 0, 1 and
 * 3, and the last one starts ReadPage and finishes this activity. An unzip failure or an exception
 * in moveBook deletes the directory, so the next launch preloads again.
 */
package com.valletro.fist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.valletro.db.ReadBookDBTools;
import com.valletro.read.ReadPage;
import com.valletro.tools.AppConstans;
import com.valletro.tools.AppContext;
import com.valletro.tools.ZipUtils;
import com.yingjie.kxx.single12689.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AppConstans and extends Activity, so the deleteFile below replaces Context.deleteFile
 * for every caller on this activity.
 */
public class WelcomePage extends Activity implements AppConstans{
	private AppContext appTools;
	private ReadBookDBTools readBookDBTools;
	
	/**
	 * Created in initContents on the main thread, so its handleMessage runs on the UI thread even
	 * though the worker thread sends the messages.
	 */
	private Handler handler;
	/**
	 * Non-null while a preload run is pending; onResume checks it so returning to the activity
	 * does not start a second worker.
	 */
	private Thread thread;
	private RelativeLayout fist_bg;
	/**
	 * Filled by readBookAllTit and drained by readTitContent; it is created once per activity
	 * instance and never cleared, so every file found in a run stays in it.
	 */
	ArrayList<File>allTitFiles;
	
	public WelcomePage(){
		allTitFiles=new ArrayList<File>();	
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w_fist_layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but the thread guard inside initContents limits the work to one
		// worker per activity instance.
		initContents();
	}
	private void initContents() {

		// appTools and readBookDBTools are set here on each resume, before the worker that reads
		// them is started.
		appTools=(AppContext)getApplication();
		readBookDBTools=new ReadBookDBTools(WelcomePage.this);
		
		handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Message 0 is sent only when a preload is about to start, and message 1 always
				// follows, so the dialog is hidden even when no preload happened.
				case 0:
					appTools.dialogShow("", WelcomePage.this);
					break;
				case 1:
					appTools.dialogHide();
					break;
				// No break is needed because this is the last case; finish() removes the splash
				// from the back stack.
				case 3:
					Intent intent=new Intent(WelcomePage.this,ReadPage.class);
					intent.putExtra("book_id","12689");
					startActivity(intent);
					finish();
				}
			}
			
		};
		// onDestroy resets this field to null, so a new activity instance starts its own worker.
		if(thread==null){
		thread=new Thread(){

			@Override
			public void run() {
				super.run();
				try {
					/**首次使用时先删除已下载的书籍目录;若书籍目录不存在,则预加载书籍
					 * */
					File file=new File(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/");
					String file_path =appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/";
					System.out.println(file_path);
					System.out.println(file_path);
					System.out.println(file_path);
					System.out.println(file_path);
					// The "isfirsttime" key defaults to true, so a fresh install takes the wipe
					// branch exactly once.
					SharedPreferences mySharedPreferences = getSharedPreferences("test", Activity.MODE_PRIVATE);
					
					boolean isfirst = mySharedPreferences.getBoolean("isfirsttime", true); //查看是否首次使用
					if(isfirst){
						//如果首次使用,先删除file_path路径的文件夹
						DeleteFolder(file_path);
						System.out.println("");
						//然后写入isfirsttime标志
						SharedPreferences.Editor editor  = mySharedPreferences.edit();
						editor.putBoolean("isfirsttime", false);
						// commit() writes synchronously, so the flag is stored before the
						// existence check below runs on this same thread.
						editor.commit();
					}
					// file was built before the wipe, but exists() queries the disk now, so a
					// directory deleted just above reads as missing and triggers a preload.
					if(!file.exists()){
						//如果此设备尚未下载,则进行书籍预加载
						handler.sendEmptyMessage(0);
						moveBookToSdKard();
					}
					
					handler.sendEmptyMessage(1);
					// If onDestroy interrupts the thread during this sleep, an
					// InterruptedException lands in the Exception catch and message 3 is never
					// sent, so ReadPage is not opened.
					sleep(1000);
					handler.sendEmptyMessage(3);
				} catch (Error e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				appTools.sysOutMessage("");
			}

			
		};
		thread.start();  //线程预加载书籍
		}
	}

	
	private void moveBookToSdKard() {
		try {
			// Without external storage no directory is created, so the next launch sees it missing
			// and tries the preload again.
			if(appTools.isHavdSdKard()){
				File book_file_sh=new File(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/");
				if(!book_file_sh.exists()){
					book_file_sh.mkdirs();
				}
				// A .nomedia file tells Android media scanners to skip this directory and the book
				// images inside it.
				File noMedile=new File(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/"+".nomedia");
				if(!noMedile.exists()){
					noMedile.createNewFile();
				}
				moveBook("12689");
			}else{
				appTools.showToast(WelcomePage.this, "");
				}
		} catch (Error e) {
			e.printStackTrace();
		}catch(Exception e){
			appTools.showToast(WelcomePage.this, "");
			e.printStackTrace();
		}

	}
	/**
	 * Copies the asset <book_id>.zip next to the target directory, unzips it there, registers the
	 * book, indexes its content and finally removes the zip. The unzipped data is expected under
	 * book_download/<book_id>.
	 */
	private void moveBook(String book_id) {
		try {
			File book_file=new File(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/"+book_id+".zip");
			InputStream is=getAssets().open(book_id+".zip");
			BufferedInputStream bis=new BufferedInputStream(is);
			OutputStream os=new FileOutputStream(book_file);
			BufferedOutputStream bos=new BufferedOutputStream(os);
			int read_length;
			// Buffer of 3 KB; each pass writes exactly read_length bytes, so a short final read
			// copies no stale bytes.
			byte[]read_byte=new byte[3*1024];
			while((read_length=bis.read(read_byte))!=-1){
				bos.write(read_byte,0,read_length);
			}
			bos.flush();
			bos.close();
			os.close();
			bis.close();
			is.close();
			// The archive is extracted into the same book_download folder that holds the zip copy.
			boolean isUnZipComplete=ZipUtils.unZip(book_file.getPath(), appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/");
			if(isUnZipComplete){
				String ico_path=null;
					File book_file_dir=new File(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/"+book_id);
					// If the book folder is missing, list() returns null and names.length throws;
					// that exception reaches the catch below, which deletes the directory.
					String[] names = book_file_dir.list();
					for (int i = 0; i < names.length; i++) {
						// Every matching image overwrites ico_path, so the last .png or .jpg in
						// listing order becomes the icon, and ico_path stays null when there is
						// none.
						if (names[i].endsWith(".png")||names[i].endsWith(".jpg")||names[i].endsWith(".PNG")||names[i].endsWith(".JPG")) {
							ico_path=book_file_dir.getPath()+File.separator+names[i];
						}
					}

					File book=new File(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/"+book_id+File.separator+book_id+".clg"); //总目录
					String read_content=appTools.readBookContents(book);
					JSONArray arr=new JSONArray(read_content);
					// The book name comes only from the first element of the top catalog,
					// book_download/<id>/<id>.clg.
					JSONObject object=new JSONObject(arr.get(0).toString()); //得到了总目录文件中的第一个JSONObject
					String book_name=object.getString("book_name"); //得到了书籍名称
					object.getString("type_id");
					
					// Registers the book under the current user account before indexing, so it is
					// recorded even if later content parsing fails partway.
					readBookDBTools.addBookCaseBook(appTools.getUserAccount(), book_id, book_name, ico_path, ""+0,""+0,"100","1");
					readBook(book_id, book_name); // 逐本书籍读取内容 
					// The zip is removed only after a successful unzip and indexing; on the
					// failure paths the whole directory is removed instead.
					File zip=new File(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/"+book_id+".zip");
					zip.delete();
			}else{
				DeleteFolder(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/"); //解压失败,下次启动重新预加载
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch(Exception e){
			DeleteFolder(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/"); //复制或读取失败,下次启动重新预加载
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting stops the sleep in run(), and clearing the field lets a later instance
		// start a fresh worker.
		if(thread!=null){
			thread.interrupt();
			thread=null;
		}
	}
	/**
	 * Collection must finish before indexing, because readTitContent iterates whatever allTitFiles
	 * holds at that moment.
	 */
	private void readBook(String book_id,String book_name){
		File sdKardFilePath=appTools.getSdKardFile();
		File book_path=new File(sdKardFilePath.getPath()+"/KXX_12689/book_download/"+book_id);
		readBookAllTit(book_path); //读取文件中的信息
		readTitContent(book_id, book_name);//将信息放到数据库中
		
	}
	/**
	 * Walks the catalog tree depth first. A directory supplies <dir>/<dirname>.clg, whose entries'
	 * "P" values are resolved against book_download and visited in turn. A non-directory path
	 * contributes <path>.tit if that file exists. For example, P "12689/a" leads to
	 * book_download/12689/a, and if that is not a folder, book_download/12689/a.tit is collected.
	 */
	private void readBookAllTit(File path){
		try {
			if(path.exists()&&path.isDirectory()){
				File next=new File(path.getPath()+File.separator+path.getName()+".clg");
				String read_content=appTools.readBookContents(next);
				JSONArray arr=new JSONArray(read_content);
				for(int i=0;i<arr.length();i++){
					String relativePath=new JSONObject(arr.get(i).toString()).optString("P");
					// "P" is relative to book_download, not to the current folder, so nested
					// catalogs carry full relative paths.
					File f=new File(appTools.getSdKardFile().getPath()+"/KXX_12689/book_download/"+relativePath);
					readBookAllTit(f);
				}
			}else{
				// Each recursive call has its own catch, so a bad catalog deep in the tree skips
				// only that branch while the parent loop goes on.
				File next=new File(path.getPath()+".tit");
				if(next.exists()){
					allTitFiles.add(next);
				}
			}
		} catch (Error e) { 
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Each element of every collected .tit file is stored as one database row. The file's position
	 * i in allTitFiles is passed as the first value, so all rows from one file share it.
	 */
	private void readTitContent(String book_id,String book_name){
		try {
			if(allTitFiles.size()>0){
				for(int i=0;i<allTitFiles.size();i++){
					File item_file=allTitFiles.get(i);
					String tit_name=item_file.getName();
					// endsWith("") is true for every name, so the name is always cut at its first
					// dot, e.g. "a.tit" becomes "a" and "x.y.tit" becomes "x".
					if(tit_name.endsWith("")){ //去掉后缀
						tit_name=tit_name.split("\\.")[0];
					}
					String item_contents=appTools.readBookContents(item_file);
					// Empty files are skipped, but invalid JSON throws and ends the loop for all
					// remaining files, because the catch wraps the whole method.
					if(item_contents.length()>0){
						JSONArray item_arr_json=new JSONArray(item_contents);
						
						for(int j=0;j<item_arr_json.length();j++){
							JSONObject object=new JSONObject(item_arr_json.get(j).toString());
							 String type;  //章节类型
							 String typeId;  //知识点一级编号
							 String title;  //知识点一级标题   
						     String  aId;  //内容节点编号  
						     String aParentName;  //知识点一级标题
						     String pager;  //内容节点对应页码.
						     String subject;
						     String freshen;
						     String subjectType;   
						     String knowledge;
						     String body;
						     String clientId;
						     String subjectContent;	
						     String subjectDirect;
						     String parentID;
						     String subjectOpation;	
						     String subjectAnswer;
						     String answerCount;
						     String subjectAnalysis;	
						     String subjectKnowledge;
						     String childSub;
						     // A "type" that is missing or not a number makes Integer.valueOf
						     // throw NumberFormatException, which stops indexing at this element;
						     // types 0, 1 and 3 are stored, all others are dropped.
						     switch (Integer.valueOf(object.optString("type"))) {
							case 0:  //题库
								// org.json optString returns "" for a missing key, so absent
								// fields become empty strings.
								type=object.optString("type")==null?"":object.optString("type");
								typeId=object.optString("typeId")==null?"":object.optString("typeId");
								title=object.optString("title")==null?"":object.optString("title");
								aId=object.optString("aId")==null?"":object.optString("aId");
								aParentName=readParentName(item_file, typeId);
								pager=readPcontents(item_file, aId);
								freshen="null";
								subject="null";
								subjectType=object.optString("subjectType")==null?"":object.optString("subjectType");
								subjectContent=object.optString("subjectContent")==null?"":object.optString("subjectContent");
								subjectOpation=object.optString("subjectOpation")==null?"":object.optString("subjectOpation");
								subjectAnswer=object.optString("subjectAnswer")==null?"":object.optString("subjectAnswer");
								subjectAnalysis=object.optString("subjectAnalysis")==null?"":object.optString("subjectAnalysis");
								clientId=object.optString("clientId")==null?"":object.optString("clientId");
								subjectDirect=object.optString("subjectDirect")==null?"":object.optString("subjectDirect");
								parentID=object.optString("parentID")==null?"":object.optString("parentID");
								answerCount=object.optString("answerCount")==null?"":object.optString("answerCount");
								subjectKnowledge=object.optString("subjectKnowledge")==null?"":object.optString("subjectKnowledge");
								childSub="null";
								// For type 0, the literal string "null" fills the subject, freshen
								// and childSub slots.
								readBookDBTools.addBookContenItem(""+i, tit_name, book_id, book_name, type, typeId, title, aId, aParentName, pager, subject, freshen, subjectType, subjectContent, subjectOpation, subjectAnswer, subjectAnalysis, clientId, subjectDirect, parentID, answerCount, subjectKnowledge, childSub);
								break;
							case 1:  //文章
								type=object.optString("type")==null?"":object.optString("type");
								typeId=object.optString("typeId")==null?"":object.optString("typeId");
								title=object.optString("title")==null?"":object.optString("title");
								subjectType="null";
								clientId="null";
								subjectContent="null";	
								subjectDirect="null";
								parentID="null";
								subjectOpation="null";	
								subjectAnswer="null";
								answerCount="null";
								subjectAnalysis="null";	
								subjectKnowledge="null";
								childSub="null";
								aId=object.optString("aId")==null?"":object.optString("aId");
								knowledge=object.optString("knowledge")==null?"":object.optString("knowledge");
								body=object.optString("body")==null?"":object.optString("body");
								aParentName=readParentName(item_file, typeId);
								pager=readPcontents(item_file, aId);
								// For type 1, knowledge and body take the slots that type 0 fills
								// with subject and freshen, and all question fields are the
								// literal "null".
								readBookDBTools.addBookContenItem(""+i, tit_name, book_id, book_name, type, typeId, title, aId, aParentName, pager, knowledge, body, subjectType, subjectContent, subjectOpation, subjectAnswer, subjectAnalysis, clientId, subjectDirect, parentID, answerCount, subjectKnowledge, childSub);
								break;
							case 3:  //复习
								type=object.optString("type")==null?"":object.optString("type");
								typeId=object.optString("typeId")==null?"":object.optString("typeId");
								title=object.optString("title")==null?"":object.optString("title");
								knowledge="null";
								aId=object.optString("aId")==null?"":object.optString("aId");
								body="null";
								aParentName=readParentName(item_file, typeId);
								pager=readPcontents(item_file, aId);
								subjectType=object.optString("subjectType")==null?"":object.optString("subjectType");
								subjectContent=object.optString("subjectContent")==null?"":object.optString("subjectContent");
								subjectOpation=object.optString("subjectOpation")==null?"":object.optString("subjectOpation");
								subjectAnswer=object.optString("subjectAnswer")==null?"":object.optString("subjectAnswer");
								subjectAnalysis=object.optString("subjectAnalysis")==null?"":object.optString("subjectAnalysis");
								clientId=object.optString("clientId")==null?"":object.optString("clientId");
								subjectDirect=object.optString("subjectDirect")==null?"":object.optString("subjectDirect");
								parentID=object.optString("parentID")==null?"":object.optString("parentID");
								answerCount=object.optString("answerCount")==null?"":object.optString("answerCount");
								subjectKnowledge=object.optString("subjectKnowledge")==null?"":object.optString("subjectKnowledge");
								childSub="null";
								// For type 3, the question fields are read as in type 0, while
								// knowledge and body are stored as the literal "null".
								readBookDBTools.addBookContenItem(""+i, tit_name, book_id, book_name, type, typeId, title, aId, aParentName, pager, knowledge, body, subjectType, subjectContent, subjectOpation, subjectAnswer, subjectAnalysis, clientId, subjectDirect, parentID, answerCount, subjectKnowledge, childSub);
								break;
							default:
								break;
							}

						}
					}
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Finds the "Page" of the catalog entry in the .tit file's own folder whose "P" path ends with
	 * aId. It returns "" when the catalog is missing, has no match, or fails to parse. The catalog
	 * is read and parsed again on every call.
	 */
	private String readPcontents(File item_file, String aId) {
		try {
			File fistParent=new File(item_file.getParent());
			File clg_file=new File(fistParent.getPath()+File.separator+fistParent.getName()+".clg");
			if(clg_file.exists()){
				String content=appTools.readBookContents(clg_file);
				JSONArray arr=new JSONArray(content);
				for(int i=0;i<arr.length();i++){
					JSONObject object=arr.getJSONObject(i);
					String[] p_arr=object.optString("P").split("/");
					// Only the last "/" segment is compared, e.g. P "12689/k/a3" matches aId "a3".
					if(aId.equals(p_arr[p_arr.length-1])){
						String Page = object.optString("Page");
						if(Page==null){
							Page="";
						}
						return Page;
					}
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Like readPcontents, but it uses the grandparent folder's catalog and the "T" value of the
	 * entry whose last P segment equals typeId. For book_download/12689/k/a.tit this reads
	 * 12689/12689.clg.
	 */
	private String readParentName(File item_file,String typeId) {
		try {
			File fistParent=new File(item_file.getParent());
			File secontParent=new File(fistParent.getParent());
			File clg_file=new File(secontParent.getPath()+File.separator+secontParent.getName()+".clg");
			if(clg_file.exists()){
				String content=appTools.readBookContents(clg_file);
				JSONArray arr=new JSONArray(content);
				for(int i=0;i<arr.length();i++){
					JSONObject object=arr.getJSONObject(i);
					String[] p_arr=object.optString("P").split("/");
					if(typeId.equals(p_arr[p_arr.length-1])){
						String parentName = object.optString("T");
						if(parentName==null){
							parentName="";
						}
						return parentName;
					}
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	

                 /**
                  * file and flag are scratch state shared by the three delete methods; recursion
                  * overwrites them, which is why each flag is tested right after it is assigned.
                  */
                 private File file;
                 private boolean flag;
                 /**
                  * 删除整个文件夹
                  * @param   sPath    被删除目录的文件路径
                  * @return  目录删除成功返回true,否则返回false
                  */
                 public boolean deleteDirectory(String sPath) {
 
                     // 判断路径最后是否是分隔符,如果不是则加上
                     if (!sPath.endsWith(File.separator)) {
                         // A trailing separator is added when missing, so the path is always
                         // handled as a directory path.
                         sPath = sPath + File.separator;
                     }
                     File dirFile = new File(sPath);
                     if (!dirFile.exists() || !dirFile.isDirectory()) {
                         return false;
                     }
                     // Starts true so that an empty directory goes straight to deleting itself.
                     flag = true;
                     File[] files = dirFile.listFiles();
                     // The loop stops at the first child that cannot be removed, leaving the rest
                     // of the tree in place and returning false.
                     for (int i = 0; i < files.length; i++) {
                         if (files[i].isFile()) {
                             flag = deleteFile(files[i].getAbsolutePath());
                             if (flag == false)
                                 break;
                         } else {
                             flag = deleteDirectory(files[i].getAbsolutePath());
                             if (flag == false)
                                 break;
                         }
                     }
                     if (!flag)
                         return false;
                     // A directory can only be deleted once it is empty, so this runs after all of
                     // its children are gone.
                     if (dirFile.delete()) {
                         return true;
                     } else {
                         return false;
                     }
                 }
                 /**
                  * 删除单个文件
                  * @param   sPath    被删除文件的文件名
                  * @return 单个文件删除成功返回true,否则返回false
                  */
                 @Override
                 public boolean deleteFile(String sPath) {
                     // Returns false for a missing path or a directory, and true when the path was
                     // an existing regular file.
                     flag = false;
                     file = new File(sPath);
                     // 路径为文件且存在则进行删除
                     if (file.isFile() && file.exists()) {
                         file.delete();
                         flag = true;
                     }
                     return flag;
                 }
                 /**
                  * 删除目录或文件（可删除非空目录）
                  * @param   sPath    被删除目录的文件路径
                  * @return  目录删除成功返回true,否则返回false
                  */
                 public boolean DeleteFolder(String sPath) {
                     // Returns false when nothing exists at sPath; otherwise it hands off to
                     // deleteFile or to deleteDirectory, which removes folders recursively.
                     flag = false;
                     file = new File(sPath);
                     if (!file.exists()) {   // 判断是否待删除目录是否存在
                         return flag;
                     } else {
                         if (file.isFile()) {  // 判断是否是文件
                             return deleteFile(sPath);
                         } else {   // 为目录时调用删除目录方法
                             return deleteDirectory(sPath);
                         }
                     }
                 }

	
}
