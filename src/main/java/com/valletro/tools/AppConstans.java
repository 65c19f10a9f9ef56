/*
 * Holds the constants shared by the classes that implement this interface: server action
 * addresses, a network timeout, local storage paths, the book-case database name and version, and
 * the update-check addresses. Implementing the interface, as UpdateManager does, lets a class use
 * these names without qualification. UpdateManager reads CHECK_UPDATA_DXB to fetch version data,
 * TIME_OUT as its connect timeout and UPDATA_PATH to place the downloaded package.
 */
package com.valletro.tools;

public interface AppConstans {
	
	/**
	 * HTTP_HOST is the common prefix of the endpoints below, but each endpoint spells out the full
	 * address instead of being built from it. Changing the host therefore means editing every
	 * endpoint string as well.
	 */
	String HTTP_HOST = "http://service.learning.example:8080/kxx/";
	String DES_KEY = "CHANGEME";
	String TOKEN = "YOUR_TOKEN";
	String userLogin_ThirdPartyLogin = "http://service.learning.example:8080/kxx/userLogin_ThirdPartyLogin.action";
	String userLogin_useDaysAddOne = "http://service.learning.example:8080/kxx/userLogin_useDaysAddOne.action";
	
	
	/**
	 * The V2 and V3 suffixes are part of the server action names. Constants that differ only in
	 * suffix reach different actions, for example StuCir_GetStudyCircle_List and
	 * StuCir_GetStudyCircle_List_V2.
	 */
	String Find_FindByKey_V2 =  "http://service.learning.example:8080/kxx/Find_FindByKey_V2.action";
	String Record_RecordReadCount =  "http://service.learning.example:8080/kxx/Record_RecordReadCount.action";
	String Record_RecordReadTime =  "http://service.learning.example:8080/kxx/Record_RecordReadTime.action";
	String Search_CollectArticle_V2 =  "http://service.learning.example:8080/kxx/Search_CollectArticle_V2.action";
	String Uc_SysNoticeCount_V2 =  "http://service.learning.example:8080/kxx/Uc_SysNoticeCount_V2.action";
	String Uc_SysNotice_V2 =  "http://service.learning.example:8080/kxx/Uc_SysNotice_V2.action";
	String Read_BookList_V3 =  "http://service.learning.example:8080/kxx/Read_BookList_V3.action";
	String Read_TypeList_V3 =  "http://service.learning.example:8080/kxx/Read_TypeList_V3.action";
	String Read_PartList_V3 =  "http://service.learning.example:8080/kxx/Read_PartList_V3.action";
	String Read_CataLog_V3 = "http://service.learning.example:8080/kxx/Read_CataLog_V3.action";
	String Read_GetArticle_V3 = "http://service.learning.example:8080/kxx/Read_GetArticle_V3.action";
	String Read_BookDetails_V3 = "http://service.learning.example:8080/kxx/Read_BookDetails_V3.action";
	String Read_UserAddBook_V3 = "http://service.learning.example:8080/kxx/Read_UserAddBook_V3.action";
	String Read_DeleteBooks_V3 = "http://service.learning.example:8080/kxx/Read_DeleteBooks_V3.action";
	
	/**
	 * The constant name has an underscore before List that the action path lacks
	 * (StuCir_GetStudyCircleList). Search by the path, not the constant name, when matching these
	 * against server actions.
	 */
	String StuCir_GetStudyCircle_List =  "http://service.learning.example:8080/kxx/StuCir_GetStudyCircleList.action";
	
	String StuCir_GetStudyCircle =  "http://service.learning.example:8080/kxx/StuCir_GetStudyCircle.action";
	String StuCir_StudyGoodpost =  "http://service.learning.example:8080/kxx/StuCir_StudyGoodpost.action";
	String StuCir_GetStuFeedbackList =  "http://service.learning.example:8080/kxx/StuCir_GetStuFeedbackList.action";
	String StuCir_StudyFeedback =  "http://service.learning.example:8080/kxx/StuCir_StudyFeedback.action";
	String StudentCir_GetStudentCircleList = "http://service.learning.example:8080/kxx/StudentCir_GetStudentCircleList.action";
	String StudentCir_GetStudentFeedbackList = "http://service.learning.example:8080/kxx/StudentCir_GetStudentFeedbackList.action";
	String StudentCir_StudentFeedback = "http://service.learning.example:8080/kxx/StudentCir_StudentFeedback.action";
	String StudentCir_StudentGoodpost = "http://service.learning.example:8080/kxx/StudentCir_StudentGoodpost.action";
	String StudentCir_GetStudentCircle = "http://service.learning.example:8080/kxx/StudentCir_GetStudentCircle.action";
	String StudentCir_DeleteStudentCircle = "http://service.learning.example:8080/kxx/StudentCir_DeleteStudentCircle.action";
	String StudentCir_UserShare = "http://service.learning.example:8080/kxx/StudentCir_UserShare.action";
	String goodsManage_listMyGoods = "http://service.learning.example:8080/kxx/goodsManage_listMyGoods.action";
	String goodsManage_listUpRackGoods = "http://service.learning.example:8080/kxx/goodsManage_listUpRackGoods.action";
	String myCenter_showStudyWall = "http://service.learning.example:8080/kxx/myCenter_showStudyWall.action";
	String myCenter_expRank = "http://service.learning.example:8080/kxx/myCenter_expRank.action";
	String myCenter_myFeedBacked = "http://service.learning.example:8080/kxx/myCenter_myFeedBacked.action";
	String myCenter_myShare = "http://service.learning.example:8080/kxx/myCenter_myShare.action";
	String myCenter_myLevel = "http://service.learning.example:8080/kxx/myCenter_myLevel.action";
	String goodsManage_orderGoods = "http://service.learning.example:8080/kxx/goodsManage_orderGoods.action";
	
	String StuCir_GetStudyCircle_List_V2 =  "http://service.learning.example:8080/kxx/StuCir_GetStudyCircleList_V2.action";
	
	String StuCir_GetStudyCircle_V2 =  "http://service.learning.example:8080/kxx/StuCir_GetStudyCircle_V2.action";
	/**
	 * Milliseconds. UpdateManager passes it to HttpURLConnection.setConnectTimeout, so 6000 allows
	 * six seconds to connect; reading the response is not bounded by it.
	 */
	int TIME_OUT = 6000;
	/**
	 * 图书根目录
	 */
	String BOOK_DOWNLOAD_PATH = "/KXX_12689/book_download/";
	/**
	 * The same number appears literally in BOOK_DOWNLOAD_PATH, BOOK_IMAGE_PATH and UPDATA_PATH.
	 * Changing book_id does not change those paths.
	 */
	String book_id = "12689";
	int DB_VERSION = 2;
	String BOOK_CASE_DB_NAME = "kxx_read";
	/**
	 * Same directory as BOOK_DOWNLOAD_PATH but without the trailing slash. Callers appending a
	 * file name must add the separator here but not there.
	 */
	String BOOK_IMAGE_PATH = "/KXX_12689/book_download";
	
	/**
	 * The update check does not compare against this string. UpdateManager compares the installed
	 * package's versionCode with the number in the server XML.
	 */
	String VERSION = "140829";
	/**
	 * UpdateManager reads only CHECK_UPDATA_DXB, not this address. UPDATA_PATH, below, is relative
	 * to the external storage root and has no trailing slash, so UpdateManager inserts "/" before
	 * the apk name.
	 */
	String CHECK_UPDATA = "http://update.learning.example/app/kxx/MobileAppVersiondxb.xml";
	/**
	 * 更新版本
	 */
	String CHECK_UPDATA_DXB = "http://update.learning.example/app/kxx/politics/MobileAppVersion12689.xml";
	/**
	 * 更新下载路径
	 */
	String UPDATA_PATH = "/KXX_12689/updata";
	
}
