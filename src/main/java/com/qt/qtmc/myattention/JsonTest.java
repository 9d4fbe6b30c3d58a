/*
 * Holds three fixed JSON strings as constants, with no methods or behaviour. Each constant is one
 * compile-time literal built by concatenating escaped pieces. PROJECT and PRO_TASK each wrap a
 * two-element record array inside a single named object. STR instead puts a project array and a
 * nested task object side by side at top level.
 */
package com.qt.qtmc.myattention;

public class JsonTest {
	/**
	 * Shape: an object keyed myattention holds an object whose project array has two records. Each
	 * record has projectname, projectstate, projectcontent, projectInitiator and projectcycle, and
	 * the cycle value is a start date and an end date joined by a hyphen.
	 */
	public static final String PROJECT=
			  "{\"myattention\":"
			 +  "{\"project\": ["
			 +    "{\"projectname\" : \"项目名称1\","
			 +    "\"projectstate\" : \"已开始\","
		     +    "\"projectcontent\" : \"项目内容1\","
		     +    "\"projectInitiator\" : \"发起人1\","
		     +    "\"projectcycle\" : \"2013/04/04-2013/05/05\""
		     +    " },"
		     +    "{\"projectname\" : \"项目名称2\","
		     +    "\"projectstate\" : \"完成\","
		     +    "\"projectcontent\" : \"项目内容2\","
		     +    "\"projectInitiator\" : \"发起人2\","
		     +    "\"projectcycle\" : \"2013/05/05-2013/06/06\""
		     +    " }"
			 +    "]"
			 +  "}"
			 + "}";
	/**
	 * Same nesting as PROJECT, with mytask and task as the outer keys and task-prefixed field
	 * names in each of the two records.
	 */
	public static final String PRO_TASK=
			  "{\"mytask\":"
			 +  "{\"task\": ["
			 +    "{\"taskname\" : \"任务名称1\","
			 +    "\"taskstate\" : \"转交\","
		     +    "\"taskcontent\" : \"任务内容1\","
		     +    "\"taskInitiator\" : \"发起人1\","
		     +    "\"taskcycle\" : \"2013/04/04-2013/05/05\""
		     +    " },"
		     +    "{\"taskname\" : \"任务名称2\","
		     +    "\"taskstate\" : \"发起人2\","
		     +    "\"taskcontent\" : \"任务内容2\","
		     +    "\"taskInitiator\" : \"发起人2\","
		     +    "\"taskcycle\" : \"2013/05/05-2013/06/06\""
		     +    " }"
			 +    "]"
			 +  "}"
			 + "}";
	
	/**
	 * The top level holds both a list array of two project records and a task key whose object
	 * wraps its own list array of two task records, so the key list appears at two depths.
	 */
	public static final String STR=
			    "{\"list\": ["
			    +    "{\"projectname\" : \"测试项目1\","
			    +    "\"projectstate\" : \"已开始\","
			    +    "\"projectcontent\" : \"测试内容11\","
			    +    "\"projectInitiator\" : \"发起人1\","
			    +    "\"projectcycle\" : \"2013/04/04-2013/05/05\""
			    +    " },"
			    +    "{\"projectname\" : \"测试项目2\","
			    +    "\"projectstate\" : \"转交\","
			    +    "\"projectcontent\" : \"测试内容2\","
			    +    "\"projectInitiator\" : \"发起人2\","
			    +    "\"projectcycle\" : \"2013/05/04-2013/06/05\""
			    +    " }"
						    
			    +    "],"
			    + "\"task\":"
			    +   "{\"list\": ["
			    +   "{\"taskname\" : \"人物名称1\","
			    +   "\"taskstate\" : \"完成\","
			    +   "\"taskcontent\" : \"任务内容1\","
			    +   "\"taskInitiator\" : \"发起人1\","
			    +   "\"taskcycle\" : \"2013/04/04-2013/05/05\""
			    +   " }"
				    		   
			    +   ","
			    +   "{\"taskname\" : \"任务名称2\","
			    +    "\"taskstate\" : \"已开始\","
			    +    "\"taskcontent\" : \"任务内容2\","
			    +    "\"taskInitiator\" : \"发起人2\","
			    +    "\"taskcycle\" : \"2013/04/04-2013/05/05\""
			    +   " }"
			    +   "]"
			    +  "}"
			    +"}";
}
