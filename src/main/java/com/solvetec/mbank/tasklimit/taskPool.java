/*
 * Keeps a growable, date-aware set of task slots of one type and hands out the free slot used
 * least today. returnTaskClass is the entry point: it calls CheckTime, which zeroes every task's
 * daily count when the date string changes, then picks the free task (state 0) with the lowest
 * count, marks it busy (state 1) and bumps its count. When no task is free it grows the pool by
 * the step size, up to the maximum. Callers hand a task back with releaseTaskClassState. Every
 * method is synchronized on the pool, so these steps don't interleave between threads.
 */
package com.solvetec.mbank.tasklimit;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/*
 *写个任务集，该任务集以日期为控制参数：任务内部变量count表示当天
 *该任务执行了多少次。日期变化后，将所有任务的count置为0；
 *取任务时优先取空闲且count最小的任务，取出后状态置为1，count自增1。
 */

public class taskPool
{
	/**
	 * 任务池中初始任务数
	 */
	private int initTaskCount 	= 10;
	
	/**
	 * 任务池中最大任务数
	 */
	private int maxTaskCount  	= 20;
	
	/**
	 * 任务池中任务每次激增数
	 */
	private int incTaskCount  	= 5;
	
	/**
	 * 任务池中任务的类型
	 */
	private String type       	= null;

	/**
	 * 任务池的日期
	 */
	private String date			= null;
	
	/**
	 * 任务池中的任务集
	 */
	private Vector   taskVector 	= new Vector();
	
	/**
	 * 此方法同步获得任务池中任务的类型
	 */
	public synchronized String getType()
	{
		return type;
	}
	
	/**
	 * 此方法同步写入任务池中的类型
	 * @param type 任务池中的类型
	 */
	public synchronized void setType(String type)
	{
		this.type = type;
	}
	
	/**
	 * 此方法同步获得任务池的日期
	 */
	public synchronized String getDate()
	{
		return date;
	}
	
	/**
	 * 此方法同步写入任务池的日期
	 * @param date 类型java.lang.String型
	 */
	public synchronized void setDate(String date)
	{
		this.date = date;
	}
	
	/**
	 * 此方法同步得到任务池中的初始任务数
	 */
	public synchronized int getInitTaskCount()
	{
		return initTaskCount;
	}
	
	/**
	 * 此方法同步写入任务池中的初始任务数
	 * @param initTaskCount 初始化任务数
	 */
	public synchronized void setInitTaskCount(int initTaskCount)
	{
		this.initTaskCount = initTaskCount;
	}
	
	/**
	 * 此方法同步获得任务池中的最大任务数
	 */
	public synchronized int getMaxTaskCount()
	{
		return maxTaskCount;
	}
	
	/**
	 * 此方法同步写入最大任务数
	 * @param maxTaskCount Int型的变量
	 */
	public synchronized void setMaxTaskCount(int maxTaskCount)
	{
		this.maxTaskCount = maxTaskCount;
	}
	
	/**
	 * 此方法同步获得任务池中的每次递增数
	 */
	public synchronized int getIncTaskCount()
	{
		return incTaskCount;
	}
	
	/**
	 * 此方法同步写入任务池的每次递增数
	 * @param incTaskCount int型变量
	 */
	public synchronized void setIncTaskCount(int incTaskCount)
	{
		this.incTaskCount = incTaskCount;
	}
	
	/**
	 * 此方法同步获得任务池中的任务队列
	 */
	public synchronized Vector getTaskVector()
	{
		// Returns the live vector, not a copy, so changes a caller makes through it bypass this
		// object's lock.
		return taskVector;
	}
	
	/**
	 * 此方法同步写入任务池中的任务队列
	 * @param taskVector 写入vector类型的任务集
	 */
	public synchronized void setTaskVector(Vector taskVector)
	{
		this.taskVector = taskVector;
	}
	
	/**
	 * 此方法同步返回任务池中的参数
	 */
	public synchronized HashMap returnCurrentParameter()
	{
		HashMap hm = new HashMap();
		hm.put("initTaskCount",new Integer(initTaskCount));
		hm.put("maxTaskCount",new Integer(maxTaskCount));
		hm.put("incTaskCount",new Integer(incTaskCount));
		int usedTaskCount = 0;
		int freeTaskCount = 0;
		
		// Counts state 0 as free and state 1 as used; a task with any other state is in neither
		// total.
		for(int i = 0;i<taskVector.size();i++)
		{
			taskBean tb = (taskBean)taskVector.get(i);
			if(tb.getState()==0)
			   freeTaskCount++;
			else if(tb.getState()==1) usedTaskCount++;
		}	
		hm.put("usedTaskCount",new Integer(usedTaskCount));
		hm.put("freeTaskCount",new Integer(freeTaskCount));
		return hm;
	}
	
	public taskPool(String _type)
	{
		int _initTaskCount = 0;
		int _maxTaskCount  = 0;
		int _incTaskCount  = 0;
		// Type "G" reads the GT configuration keys and any other type reads the DX keys; a null
		// type throws NullPointerException here, and a config value that is not an integer makes
		// parseInt throw NumberFormatException.
		if(_type.equals("G"))
		{
			_initTaskCount = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.TaskPoolInfo.GT.initTaskCount"));
			_maxTaskCount  = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.TaskPoolInfo.GT.maxTaskCount"));
			_incTaskCount  = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.TaskPoolInfo.GT.incTaskCount"));
		}
		else
		{
			_initTaskCount = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.TaskPoolInfo.DX.initTaskCount"));
			_maxTaskCount  = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.TaskPoolInfo.DX.maxTaskCount"));
			_incTaskCount  = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.TaskPoolInfo.DX.incTaskCount"));
		}
		// The configured counts are applied only when the initial count is below the maximum;
		// otherwise the defaults 10, 20 and 5 stay and type stays null.
		if(_initTaskCount < _maxTaskCount)
		{
			setInitTaskCount(_initTaskCount);
			setMaxTaskCount(_maxTaskCount);
			setIncTaskCount(_incTaskCount);
			setType(_type);
		}	
		
		// Seeds the vector right away; a non-positive initial count leaves it empty and is only
		// logged, and the pool then gets its first tasks from increateVector.
		if(!initTaskVector(this.type))
		   LogUtil.log("初始化任务池中的任务集出错！","info");
	}
	
	/**
	 * 此方法同步初始化任务池
	 */
	public synchronized boolean initTaskVector(String type)
	{
		// Appends to the existing vector without clearing it, naming tasks type1, type2 and so on,
		// each free with a count of zero.
		if(this.initTaskCount>0)
		{
			for(int i = 0;i<this.initTaskCount;i++)
			{
				taskBean tc  = new taskBean();
				tc.setCount(0);
				tc.setState(0);
				tc.setTaskName(type+(i+1));
				this.taskVector.add(tc);
			}	
			return true;
		}
		else return false;
	}
	
	/**
	 * 此方法同步获得空闲任务中count最小的任务
	 * @return 返回任务类，没有空闲任务时返回null
	 */
	public synchronized taskBean hasNullTaskClass()
	{
	    taskBean tc = null;
		ArrayList list = new ArrayList();
		for(int i = 0; i<this.taskVector.size(); i++)
		{
			taskBean tc1 = (taskBean)taskVector.get(i);
			if(tc1!=null)
			{
				if(tc1.getState()==0)
				{
					list.add(tc1);
				}
			}
		}
		if(list.size()>0)
		{
			taskBean tempTaskBean = null;
			for(int i = 0;i<list.size();i++)
			{
				taskBean taskA = (taskBean)list.get(i);
				if(tempTaskBean==null)
				   tempTaskBean = taskA;
				else
				{
					// Uses >=, so among free tasks with equal counts the later one wins: free
					// counts 2, 1, 1 pick the third.
					if(tempTaskBean.getCount()>=taskA.getCount())
					   tempTaskBean = taskA;
				}
			}
			return tempTaskBean;
		}
		else return tc;
	}
	
	/**
	 * 此方法同步得到空闲的任务
	 * @return 得到空闲的任务类
	 */
	public synchronized taskBean getTaskClass()
	{
		// Returns the first free task without marking it busy or changing its count, unlike
		// returnTaskClass.
		taskBean tc = null;
		for(int i = 0; i<this.taskVector.size(); i++)
		{
			 tc = (taskBean) (this.taskVector.get(i));
			 if(tc!=null)
			 {
				 if(tc.getState()==0)
				 {
				 	return tc;
		  		 }
			 }
	    }
		return null;
	}
	
	/**
	 * 此方法同步设置空闲的任务的状态为使用，并且使count+1
	 * @param tcl taskBean任务类
	 */
	public synchronized void setTaskClassState(taskBean tcl)
	{
		// A null argument is ignored, so returnTaskClass can pass the result of its second search
		// straight through.
		if(tcl!=null)
		{
			tcl.setState(1);
			//更新count值
			tcl.setCount(tcl.getCount()+1);						
		}
	}
	
	/**
	 * 此方法同步释放所占用的任务类
	 * @param tcl taskBean任务类
	 */
	public synchronized void releaseTaskClassState(taskBean tcl)
	{
		// Only frees the task; its count is kept, so it still weighs against reuse until the date
		// changes.
		if(tcl!=null)
		   tcl.setState(0);						
	}
	
	/**
	 * 此方法同步增加任务池的任务数量(最大不超过上限)
	 */
	public synchronized boolean increateVector()
	{		
		//如果已经不能在进行增长的话，直接返回
		if(this.taskVector.size()>=this.maxTaskCount) return false;
		//如果增长以后超过了最大数量的话，则只能增涨到最大数量也就是负责增长最大数量-当前数量的任务类
		if((this.taskVector.size()+this.incTaskCount)>this.maxTaskCount)
		{
			// Example: size 18, increment 5, maximum 20 gives addCount 2, adding type19 and
			// type20.
			int addCount = this.maxTaskCount-this.taskVector.size();
			for(int i = 0;i<addCount;i++)
			{
				taskBean tc  = new taskBean();
				tc.setState(0);
				tc.setCount(0);
				// The size is read before each add, so numbering continues after the existing
				// tasks.
				tc.setTaskName(this.type+(this.taskVector.size()+1));
				this.taskVector.add(tc);
			}
			return true;
		}
		else
		{
			for(int i = 0;i<this.incTaskCount;i++)
			{
				taskBean tc  = new taskBean();
				tc.setState(0);
				tc.setCount(0);
				tc.setTaskName(this.type+(this.taskVector.size()+1));
				this.taskVector.add(tc);
			}
			return true;
		}
	}

	/**
	 * 此方法检查任务队列中的时间，因为任务集以日期为控制参数，
	 * 任务内部变量count表示当天该任务被执行了多少次。日期变化时，
	 * 将所有任务对象的count设置为0。
	 * @param time 当前时间
	 */
	public synchronized void CheckTime(String time)
	{
		// The first call only records the date. An equal date returns at once; a different one
		// resets every count to 0 but leaves states alone, so busy tasks stay busy.
		if(this.date==null)
		   this.date = time;
		else if(this.date.equals(time)||this.date==time)
		   return;
		else
		{
			this.date = time;
			for(int i=0;i<this.taskVector.size();i++)
			{
				taskBean taskB = (taskBean)this.taskVector.get(i);
				taskB.setCount(0);
			}
			return;
		}
	}
	
	/**
	 * 此方法返回一个任务类
	 * @param time 参受时间
	 * @return taskBean 任务Bean
	 */
	public synchronized taskBean returnTaskClass(String time)
	{
		this.CheckTime(time);
		taskBean tc = this.hasNullTaskClass();
		if(tc!=null)
		{
			this.setTaskClassState(tc);
			return tc;
		}else
		{
			// A false result means the pool is already at its maximum, and null is returned; after
			// a successful growth the new tasks are free, so the second search finds one.
			if(increateVector())
			{
				tc = this.hasNullTaskClass();
			    this.setTaskClassState(tc);
				return tc;
			}else return tc;
		}		
	}
	
	/**
	 * 此方法同步释放掉缓冲对象池
	 */
	public synchronized boolean releaseTaskPool() throws Exception
	{
		// After this the vector is null, so any later call that reads it throws
		// NullPointerException; this has to be the last call on the pool.
		this.taskVector.clear();
		this.taskVector = null;
		return true;
	}
}
