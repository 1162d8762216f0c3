/*
 * Mutable holder for a child profile that WebMethods fills from a server reply and reads back when
 * saving. Besides the scalar fields, it keeps a list of grade entries that is built up one id/name
 * pair at a time through addGradeData.
 */
package com.zenrorel.web.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ChildProfileData {
	private String childName;
	private int gradeId;
	private int questionsToAsk;
	private String emergencyNumber;
	/**
	 * Stays null until the first addGradeData call, so a reply with an empty grade array leaves
	 * getGradeData returning null rather than an empty list.
	 */
	private List<GradeData> grades;

	public String getChildName() {
		return childName;
	}

	public void setChildName(String childName) {
		this.childName = childName;
	}

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public int getQuestionsToAsk() {
		return questionsToAsk;
	}

	public void setQuestionsToAsk(int questionsToAsk) {
		this.questionsToAsk = questionsToAsk;
	}

	public String getEmergencyNumber() {
		return emergencyNumber;
	}

	public void setEmergencyNumber(String emergencyNumber) {
		this.emergencyNumber = emergencyNumber;
	}

	public List<GradeData> getGradeData() {
		return this.grades;
	}
	
	public void addGradeData(int id, String name) {
		if(this.grades == null) {
			this.grades = new ArrayList<GradeData>();
		}
		this.grades.add(new GradeData(id, name));
	}
	
	
	/**
	 * Non-static inner class, so each entry keeps a reference to its enclosing profile, and
	 * creating one outside this class needs an enclosing instance.
	 */
	public class GradeData {
		private final int id;
		private final String name;
		
		public GradeData(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public int getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
	}

}
