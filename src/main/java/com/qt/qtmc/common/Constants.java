/*
 * Holds the client's shared settings as static fields. Most fields are service endpoint addresses,
 * each built by joining one of three base addresses (main, goal management, CRM) with a path. The
 * rest are the chat server host and port, request codes, message type codes, broadcast action
 * names, the charset, the database name and an error reminder switch. Callers read the fields
 * directly, and nothing in the class changes them at run time. The `static final` strings built
 * only from literals are compile-time constants, so Java copies their values into each class that
 * uses them. After changing a base or path, recompile every class that reads the field.
 */
package com.qt.qtmc.common;

/**
 * 项目常量
 *
 */
public class Constants {
	
	//http
	public static final String HTTP_IP = "http://server.example/waps/";
	/**
	 * Goal management base address. Each path is appended straight after it, so it must keep its
	 * trailing slash. For example, `APPROVE` becomes this base followed by `index/approve`.
	 */
	public static final String HTTP_MBO_IP = "http://mbgl.server.example/waps/";
	/**
	 * CRM base address, and the base used by most endpoints in this class. Like the other bases it
	 * ends in a slash, because paths such as `index/attr` are appended with no separator.
	 */
	public static final String HTTP_CRM_IP = "http://crm.server.example/waps/";
	
	/**
	 * Lookup lists read from the CRM service. Each one is the CRM base plus an `index/` path.
	 */
	public static final String GET_ATTR = HTTP_CRM_IP + "index/attr";
	public static final String GET_TRADE = HTTP_CRM_IP + "index/trade";
	public static final String GET_CUSTOMGRADE = HTTP_CRM_IP + "index/customgrade";
	public static final String GET_SOURCE = HTTP_CRM_IP + "index/source";
	public static final String GET_STATE = HTTP_CRM_IP + "index/state";
	public static final String GET_TYPE = HTTP_CRM_IP + "index/type";
	public static final String GET_CUSTOMNUM = HTTP_CRM_IP + "index/customnum";
	
	/**
	 * Built on the main base, not the CRM base. It points at a different service path from
	 * `CHANGEPWD`, which is under `Editpwd/`.
	 */
	public static final String PWD_EDIT = HTTP_IP + "index/editpwd";
	/**
	 * Ends with `userCode=`, so callers append the user code value directly after it to form the
	 * full request address.
	 */
	public static final String GET_APK = "http://ysxt.server.example/waps/GetDemo/getdemo?userCode=";
	/**
	 * A complete address for downloading the client package, not built from any base.
	 */
	public static final String APK_URL = "http://www.server.example/htdocs/apk/client.apk";
	/**
	 * Read once, when the class is first initialised. Setting the `qtmc.xmpp.host` property when
	 * the JVM starts changes the host, but setting it later has no effect. The call is not a
	 * constant expression, so callers read this field at run time and it is not copied into them.
	 */
	public static final String SERVER_IP = System.getProperty("qtmc.xmpp.host", "203.0.113.24");
	/**
	 * 5222 is the standard XMPP client port.
	 */
	public static final int SERVER_PORT = 5222;
		
	/**
	 * Request codes for person selection. The single-select and multi-select values differ, so a
	 * result handler can tell which kind of request finished.
	 */
	public final static int SEL_PERSON = 1001; //选择单个人
    public final static int SEL_PERSON_MANY = 1002; //选择多个人

    /**
     * Image selection uses the 2000 range, so it cannot clash with the person selection codes in
     * the 1000 range.
     */
    public final static int SELECT_IMAGE = 2001; //选择图片
    
    //消息类型
    public static final String TYPE_EMAIL = "1";
    /**
     * Message type codes are held as the strings `"1"` to `"4"`. Compare them with `equals`, not
     * `==`.
     */
    public static final String TYPE_TASK = "2";
    public static final String TYPE_PROJECT = "3";
    public static final String TYPE_CHAT = "4";
    
    //广播
    public static final String ACTION = "com.qt.message";
    /**
     * Broadcast action names. The sender and the receiver must use the same string, or the
     * receiver never matches the broadcast.
     */
    public static final String ACTION_VOICE = "com.qt.voice";
    public static final String ACTION_RECEIPT = "com.qt.receipt";
    /**
     * Action name for the loaded broadcast.
     */
    public static final String ACTION_LOADED = "com.qt.load";
    /**
     * Action name for the conference broadcast.
     */
    public static final String ACTION_CONFERENCE = "com.qt.conference";
    /**
     * Action name for the system message broadcast.
     */
    public static final String ACTION_SYSTEM = "com.qt.sysmessage";
    //错误提示开关
    public static boolean ERROR_REMIND = true;
    
    //字符集
    public static final String CHARTSET = "UTF-8";
    
    //数据库名
    public static final String DB_NAME = "qt_qysjhpt";
    
    //登陆
    public static final String LOGIN = HTTP_IP + "index/login";
    //组织架构
    public static final String ORGANIZATION = HTTP_IP + "organization";
    //意见反馈
    public static final String OPINION = HTTP_IP + "opinion";
    //版本号更新
    public static final String VersionNumber = HTTP_IP + "versionNumber";
    //消息
    public static final String MESSAGEDATA = HTTP_IP + "messageData";
    //消息是否已读
    public static final String MESSAGEREAD = HTTP_IP + "messageRead";
    //未读消息数量
    public static final String MESSAGE_NUM = HTTP_IP + "messageNum";
    //单条消息
    public static final String MESSAGEALL = HTTP_IP + "messageData/Message";
    //客户
    public static final String CONTACT = HTTP_CRM_IP + "index/contact";
    //个人意向 客户
	public static final String CRM_KEHU_YIXIANG = HTTP_CRM_IP + "index/customyixiang";
	 //个人   周拜访 
	public static final String CRM_KEHU_BAIFANG = HTTP_CRM_IP + "index/weekvisit";
	
    //公司客户
    public static final String CONTACTALL = HTTP_CRM_IP + "index/contactall";
    //客户详细信息
    public static final String VIEWCONTACT = HTTP_CRM_IP + "index/viewcontact";
    //添加客户
    public static final String ADDCONTACT = HTTP_CRM_IP + "index/addcontact";
    //修改客户
    public static final String UPDATECONTACT = HTTP_CRM_IP + "index/updatecontact";
    //删除客户
    public static final String DELCONTACT = HTTP_CRM_IP + "index/delcontact";
    //客户关注列表
    public static final String CAUSE = HTTP_CRM_IP + "index/Cause";
    //客户关注列表
    public static final String ALLCUSTOM = HTTP_CRM_IP + "index/Causeuser";
    //查看客户关注
    public static final String VIEWCAUSE = HTTP_CRM_IP + "index/viewcuase";
    //权限
    public static final String CAPRO = HTTP_CRM_IP + "index/capro";
    //添加客户
    public static final String ADDCUSTOM = HTTP_CRM_IP + "index/addcustom";
    //修改客户
    public static final String UPDATECUSTOM = HTTP_CRM_IP + "index/updatecustom";
    //删除客户
    public static final String DELCUSTOM = HTTP_CRM_IP + "index/delcustom";
    
    //拜访列表
    public static final String LISTVISIT = HTTP_CRM_IP + "index/listvisit";
    //查看拜访
    public static final String VIEWVIST = HTTP_CRM_IP + "index/viewvisit";
    //添加拜访
    public static final String ADDVISIT = HTTP_CRM_IP + "index/addvisit";
    //修改拜访
    public static final String UPDATEVISIT = HTTP_CRM_IP + "index/updatevisit";
    //删除拜访
    public static final String DELVISIT = HTTP_CRM_IP + "index/delvisit";
    //拜访状态
    public static final String VISITSTATE = HTTP_CRM_IP + "index/visitstate";
    
    //联系人列表筛选
    public static final String CLURSELECT = HTTP_CRM_IP + "index/clurselect";
    //联系人列表通用
    public static final String LISTCLUR = HTTP_CRM_IP + "index/listclur";
    //联系人详情
    public static final String VIEWCLUR = HTTP_CRM_IP + "index/viewclur";
    //添加联系人
    public static final String ADDCLUR = HTTP_CRM_IP + "index/addclur";
    //删除联系人
    public static final String DELCLUR = HTTP_CRM_IP + "index/delclur";
    
    //阶段
    public static final String PROTYPE = HTTP_CRM_IP + "index/protype";
    //产品列表
    public static final String PRODUCT = HTTP_CRM_IP + "index/product";
    //查看产品
    public static final String VIEWPRODUCT = HTTP_CRM_IP + "index/viewproduct";
    //添加产品
    public static final String ADDPRODUCT = HTTP_CRM_IP + "index/addproduct";
    //修改产品
    public static final String EDITPRODUCT = HTTP_CRM_IP + "index/editproduct";
    //删除产品
    public static final String DELPRODUCT = HTTP_CRM_IP + "index/delproduct";
    //产品列表筛选
    public static final String PROUSER = HTTP_IP + "index/prouser";
    //获取产品数量
    public static final String COUNT = HTTP_CRM_IP + "index/count";
    
    //客户来源
    public static final String CUSTOMSOURCE = HTTP_CRM_IP + "index/customsource";
    //商机状态
    public static final String CHANCESTATE = HTTP_CRM_IP + "index/chancestate";
    //机会阶段
    public static final String CHANCEACTIVE = HTTP_CRM_IP + "index/chanceactive";
    //商机列表
    public static final String CHANCE = HTTP_CRM_IP + "index/chance";
    //查看商机
    public static final String VIEWCHANCE = HTTP_CRM_IP + "index/viewchance";
    //给商机备注
    public static final String CHANCEMARK = HTTP_CRM_IP + "index/chanceremark";
    //查看商机备注
    public static final String LISTDEXAMINE = HTTP_MBO_IP + "index/listdexamine";
    //添加商机
    public static final String ADDCHANCE = HTTP_CRM_IP + "index/addchance";
    //添加商机备注
    public static final String ADDCHANCEREMARK = HTTP_CRM_IP + "index/addchanceremark";
    //删除商机备注
    public static final String DELREMARK = HTTP_CRM_IP + "index/delremark";
    //修改阶段
    public static final String EDITCHANCEREMARK = HTTP_CRM_IP + "index/editchanceremark";
    //修改商机信息
    public static final String EDITCHANCE = HTTP_CRM_IP + "index/editchance";
    //删除商机
    public static final String DELCHANCE = HTTP_CRM_IP + "index/delchance";
    
    
    //获取合同列表
    public static final String PACTLIST = HTTP_CRM_IP + "index/pactlist";
    //添加合同
    public static final String PACTADD = HTTP_CRM_IP + "index/addpact";
    //合同修改
    public static final String PACTEDIT = HTTP_CRM_IP + "index/editpact";
    //合同删除
    public static final String PACTDEL = HTTP_CRM_IP + "index/delpact";
    
    //获取动态列表
    public static final String LISTTRENDS = HTTP_IP + "Trends/listtrends";
    //增加动态
    public static final String ADDTRENDS = HTTP_IP + "Trends/addtrends";
    //删除动态
    public static final String DELTRENDS = HTTP_IP + "Trends/deltrends";
    //公司动态
    public static final String CARECOMPANY = HTTP_IP + "Trends/carecompany";
    //添加关注
    public static final String COMCHANGESTATE = HTTP_IP + "Trends/comchangestate";
    //取消关注
    public static final String DELCOMATTENTION = HTTP_IP + "Trends/delcomattention";
    //搜索
    public static final String SEARCHCOMPANY = HTTP_IP + "Trends/searchcompany";
    
    //添加回复
    public static final String ADDREPLAY = HTTP_IP + "Share/addreplay";
    //回复列表
    public static final String LISTREPALY = HTTP_IP + "Share/listrepaly";
    //添加回复
    public static final String ADDSAYREPLAY = HTTP_IP + "Share/addsayreplay";
    //查看回复
    public static final String LISTSAYREPALY = HTTP_IP + "Share/listsayrepaly";
    //增加分享
    public static final String ADDSHARE = HTTP_IP + "Share/addshare";
    //查看带日志
    public static final String LISTSHARE = HTTP_IP + "Share/listshare";
    //查看分享
    public static final String VIEWSHARE = HTTP_IP + "Share/viewshare";
    //带日志详情
    public static final String VIEWSAY = HTTP_IP + "Share/viewsay";
    //新增带单条
    public static final String ADDUNACTIVITY = HTTP_CRM_IP + "index/addunactivity";
    //编辑代办
    public static final String EDITACTIVITY = HTTP_CRM_IP + "index/editunactivity";
    //删除带单条
    public static final String DELUNACTIVITY = HTTP_CRM_IP + "index/delunactivity";
    //查看带办详情
    public static final String VIEWACTIVITY = HTTP_CRM_IP + "index/viewactivity";
    //代办
    public static final String UNACTIVITY = HTTP_CRM_IP + "index/unactivity";
    //代办条件筛选
    public static final String SELECTACTIVITY = HTTP_CRM_IP + "index/selectactivity";
    
    //加入汇报
    public static final String APPROVE = HTTP_MBO_IP + "index/approve";
    //周计划添加
    public static final String BYSTART = HTTP_MBO_IP + "index/bystart";
    //周计划修改
    public static final String UPDATESTART = HTTP_MBO_IP + "index/updatestart";
    //查看对象
    public static final String LISTOBJ = HTTP_MBO_IP + "index/listobj";
    //查看目标
    public static final String DETAILOBJ = HTTP_MBO_IP + "index/detailobj";
    //删除目标
    public static final String DELOBJ = HTTP_MBO_IP + "index/delobj";
    //添加目标
    public static final String ADDOBJ = HTTP_MBO_IP + "index/addobj";
    //编辑目标
    public static final String UPDATEOBJ = HTTP_MBO_IP + "index/updateobj";
    //提交考核
    public static final String DEPTSAVE = HTTP_MBO_IP + "index/deptsave";
    //个人考核
    public static final String DEPTPLSAVE = HTTP_MBO_IP + "index/deptplsave";
    //考核理由
    public static final String CCORE = HTTP_MBO_IP + "index/Ccore";
    //部门核心
    public static final String DCORE = HTTP_MBO_IP + "index/Dcore";
    //部门核心
    public static final String LCORE = HTTP_MBO_IP + "index/Lcore";
    //月计划审核
    public static final String QAPPROVE = HTTP_MBO_IP + "index/Qapprove";
    //待办
    public static final String DAIBAN = HTTP_MBO_IP + "index/daiban";
    //周核心
    public static final String TCORE = HTTP_MBO_IP + "index/Tcore";
    //个人量化考核
    public static final String PLCORE = HTTP_MBO_IP + "index/plcore";
    //保存个人核心
    public static final String PLSAVECORE = HTTP_MBO_IP + "index/plsavecore";
    //通话保存
    public static final String CALLSAVE = HTTP_MBO_IP + "index/Callsave";
    //任务详情
    public static final String DETAILTASK = HTTP_IP + "index/detailtask";
    //部门考核/部门发布/部门核心
    public static final String DCORECENTER = HTTP_MBO_IP + "index/Dcorecenter";
    //公司考核/公司发布/公司核心
    public static final String DCOREDEPT = HTTP_MBO_IP + "index/Dcoredept";
    
    //任务
    //任务类型
    public static final String SDTTASK = HTTP_IP + "index/sdttask";
    //任务派遣
    public static final String TASKLIST = HTTP_IP + "index/TaskList";
    /**
     * Task and project endpoints on the main base, next to `TASKLIST` and `DETAILTASK`.
     */
    public static final String TASKPRO = HTTP_IP + "index/taskpro";
    /**
     * Same main base, with the path `index/taskuer` kept exactly as the server expects it.
     */
    public static final String TASKUER = HTTP_IP + "index/taskuer";
    /**
     * Project detail path. It is case sensitive: `detailProject` has a capital P.
     */
    public static final String DETAILPROJECT = HTTP_IP + "index/detailProject";
    /**
     * Project list path on the main base.
     */
    public static final String LISTPROJECT = HTTP_IP + "index/listproject";
    //添加任务
    public static final String ADDTASKS = HTTP_IP + "index/addtasks";
    /**
     * Image upload on the CRM service.
     */
    public static final String UPLOAD_IMG = HTTP_CRM_IP + "index/uploadimage";
    
    /**
     * A second image upload, on the main base under `Share/`. It is a separate address from
     * `UPLOAD_IMG`, so pick the one that matches the service handling the request.
     */
    public static final String UPLOADIMAGE = HTTP_IP + "Share/uploadimage";
    //预约任务
    public static final String ADDYUYINTASKS = HTTP_IP + "index/addyuyintasks";
    
    //故事列表
    public static final String LISTSTORY = HTTP_IP + "index/liststory";
    //添加故事
    public static final String ADDSTORY = HTTP_IP + "index/addstory";
    
    //==========项目==============
     //任务执行人
    public static final String COMPLETE = HTTP_IP + "index/Complete";
    //延期
    public static final String DELAYTIME = HTTP_IP + "index/DelayTime";
    //人员添加
    public static final String ACCEPT = HTTP_IP + "index/Accept";
    //修改
    public static final String RESET = HTTP_IP + "index/Reset";
    //关注任务
    public static final String CARE = HTTP_IP + "index/Care";
    //完成结案
    public static final String END = HTTP_IP + "index/End";
    //推荐任务
    public static final String REFERRED = HTTP_IP + "index/Referred";
    //关闭项目
    public static final String PROEND = HTTP_IP + "index/proEnd";
    //综合管理
    public static final String PROREFERRED = HTTP_IP + "index/proreferred";
    //完成任务
    public static final String PROCOMPLETE = HTTP_IP + "index/proComplete";
    //预约执行
    public static final String PROACCEPT = HTTP_IP + "index/proAccept";
    //预约项目
    public static final String SCHEDULESEND = HTTP_IP + "index/ScheduleSend";
    //项目预约
    public static final String SCHEDULESENDTASK = HTTP_IP + "index/ScheduleSendtask";
    //延期项目
    public static final String PRODELAYTIME = HTTP_IP + "index/proDelayTime";
    //修改项目
    public static final String PRORESET = HTTP_IP + "index/proReset";
    //项目类型
    public static final String SDTPRO = HTTP_IP + "index/sdtpro";
    
    //部门完成任务
    public static final String COMPLETETASK = HTTP_CRM_IP + "index/completetask";
    //部门结案任务
    public static final String ENDTASK = HTTP_CRM_IP + "index/endtask";
    //部门终止任务
    public static final String RESTARTTASK = HTTP_CRM_IP + "index/restarttask";
    //部门接受任务
    public static final String RECEIVETASK = HTTP_CRM_IP + "index/receivetask";
    
    //user
    public static final String ROLE = HTTP_MBO_IP + "index/role";
    
    //忘记密码获取验证码
    public static final String GETIDENTCODE = HTTP_IP + "Editpwd/index";
    //校验验证码
    public static final String INPUTIDENTCODE = HTTP_IP + "Editpwd/check";
    
    //修改密码
    public static final String CHANGEPWD = HTTP_IP + "Editpwd/editpwd";
    
    //companyKeHu
    public static final String GROUPLIST = HTTP_CRM_IP + "index/grouplist";
    
    /**
     * The four contract endpoints here use the same base and paths as `PACTLIST`, `PACTEDIT`,
     * `PACTADD` and `PACTDEL` above. Each pair therefore holds equal strings, and a change to a
     * path must be made in both places to keep them in step.
     */
    public static final String CRM_HETONG_LIST = HTTP_CRM_IP + "index/pactlist";//合同列表
    /**
     * Same address as `PACTEDIT`.
     */
    public static final String CRM_HETONG_EDIT = HTTP_CRM_IP + "index/editpact";//合同编辑
    /**
     * Same address as `PACTADD`.
     */
    public static final String CRM_HETONG_ADD = HTTP_CRM_IP + "index/addpact";//合同新增
    /**
     * Same address as `PACTDEL`.
     */
    public static final String CRM_HETONG_DEL = HTTP_CRM_IP + "index/delpact";//合同删除
    /**
     * Orders linked to a contract, read from the CRM path `index/nproductlist`.
     */
    public static final String CRM_HETONG_DINGDAN = HTTP_CRM_IP + "index/nproductlist";//关联合同的订单
    /**
     * CRM task list. It is a different address from `TASKLIST`, which is on the main base.
     */
    public static final String CRM_TASKLIST = HTTP_CRM_IP + "index/tasklist";//任务列表
    
    
    /**
     * CRM task creation. It is a different address from `ADDTASKS`, which is on the main base.
     */
    public static final String CRM_ADDTASK = HTTP_CRM_IP + "index/addtask";//任务添加
    /**
     * Weekly plan task list, from the CRM path `index/weektasks`.
     */
    public static final String CRM_DAIBAN_TASKLIST = HTTP_CRM_IP + "index/weektasks";//周计划任务列表
    /**
     * Weekly plan marketing list, from the CRM path `index/planlist`.
     */
    public static final String CRM_DAIBAN_YINGXIAOLIST = HTTP_CRM_IP + "index/planlist";//周计划营销列表

}
