/*
 * Holds one pooled task's name, busy flag and daily use count as plain mutable fields without
 * synchronization, so threads sharing an instance must coordinate access themselves.
 */
package com.solvetec.mbank.tasklimit;

/**
 * 任务池中的任务: state 0空闲/1使用中, count 当天使用次数, taskName 池类型+序号(如T1)。
 */
public class taskBean
{
	private String taskName = null;

	private int state = 0;

	private int count = 0;

	public String getTaskName()
	{
		return taskName;
	}

	public void setTaskName(String taskName)
	{
		this.taskName = taskName;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
}
