/*
 * Public holder for one recorded action: method number, action text and package name.
 */
package com.rennenia.applib.recom;

public class Action{

		public Action(int method, String action, String packa) {
			this.method = method;
			this.action = action;
			this.packa  = packa;
		}
		public int method;
		public  String action;
		public String packa;
	}
