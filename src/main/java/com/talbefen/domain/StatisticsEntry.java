/*
 * One answered question for a report: question and answer text with their ids, the question
 * category, the tour id and a uid. All fields are set by the constructor and can be replaced
 * through setters. Nothing is validated, so nulls pass straight through.
 */
package com.talbefen.domain;

import java.io.Serializable;

public class StatisticsEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Category of the question; the constructor keeps whatever it is given, null included.
	 */
	public enum QuestionType
	{
		PHONE, DEMOGRAPHIC,  PSYCHOGRAPHIC, APPLICATION, TOUR, EXPERIENCE
	};

	private String uid;
	private String questionId;
	private String question;
	private String answerId;
	private String answer;
	private QuestionType type;
	private String tourId;

	/**
	 * Arguments are assigned by position, and six of them are Strings, so swapping question and
	 * answer values at a call site still compiles.
	 */
	public StatisticsEntry(String uid, String questionId, String question,
			String answerId, String answer, QuestionType type, String tourId)
	{
		super();
		this.uid = uid;
		this.questionId = questionId;
		this.question = question;
		this.answerId = answerId;
		this.answer = answer;
		this.type = type;
		this.tourId = tourId;
	}


	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public String getUid()
	{
		return uid;
	}

	public void setQuestionId(String questionId)
	{
		this.questionId = questionId;
	}

	public String getQuestionId()
	{
		return questionId;
	}

	public void setQuestion(String question)
	{
		this.question = question;
	}

	public String getQuestion()
	{
		return question;
	}

	public void setAnswerId(String answerId)
	{
		this.answerId = answerId;
	}

	public String getAnswerId()
	{
		return answerId;
	}

	public void setAnswer(String answer)
	{
		this.answer = answer;
	}

	public String getAnswer()
	{
		return answer;
	}


	public void setType(QuestionType type)
	{
		this.type = type;
	}


	public QuestionType getType()
	{
		return type;
	}


	/**
	 * @param tourId the tourId to set
	 */
	public void setTourId(String tourId)
	{
		this.tourId = tourId;
	}


	/**
	 * @return the tourId
	 */
	public String getTourId()
	{
		return tourId;
	}
}
