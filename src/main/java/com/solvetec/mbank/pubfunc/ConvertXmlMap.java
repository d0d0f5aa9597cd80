/*
 * Converts between dom4j elements and the subNode structure of ordered key lists plus value maps.
 * Writing walks a subNode's key list in order and adds one child element per key. It recurses into
 * nested subNodes and uses getVectorNum to choose which Vector entry a repeated key writes.
 * Reading walks child elements. Leaves become strings and nested elements become subNodes, and a
 * name that repeats is folded into a Vector so repeats keep their order.
 */
package com.solvetec.mbank.pubfunc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Element;

public class ConvertXmlMap {

	
	/**
	 * Keys are taken from list, not from the map, so list order decides element order and a key
	 * listed twice emits two elements. Null map or list throws NullPointerException.
	 */
	public static void convertMapToStringXml(ArrayList list,Map map,Element element) throws Exception{
		if(map==null) throw new NullPointerException("map 数据为空,不能解析!");
		Element  node = null;
		ArrayList arrayList = new ArrayList();
		arrayList = list;
		if(arrayList==null) throw new NullPointerException("list 数据为空,不能解析！");
		int li;
		for (li = 0; li< arrayList.size(); li ++ ){
			String key = (String)arrayList.get(li);	
			if(map.get(key) instanceof subNode){
				node = (Element)element.addElement(key);
				ArrayList arrayList1 = ((subNode)map.get(key)).getList();
				convertMapToStringXml(arrayList1,((subNode)map.get(key)).getHashMap(),node);
			}
			else if(map.get(key) instanceof Vector){
				int i = 0;
				// Each repeat of a key in the list takes the next Vector entry: the first
				// occurrence takes index 0, the second takes index 1, and so on. An entry that is
				// neither String nor subNode adds nothing.
				i = getVectorNum(arrayList,li,key);
				
				if(((Vector)map.get(key)).get(i)instanceof String){
					node = (Element)element.addElement(key);
					node.setText(((Vector)map.get(key)).get(i).toString());
					node =null;
				}
				else if(((Vector)map.get(key)).get(i)instanceof subNode){
					node = (Element)element.addElement(key);
					ArrayList arrayList2 = ((subNode)((Vector)map.get(key)).get(i)).getList();
					convertMapToStringXml(arrayList2,((subNode)((Vector)map.get(key)).get(i)).getHashMap(),node);
				}
					
			}
			else {				
				node = (Element)element.addElement(key);
				// Plain values are written through string concatenation, so a key absent from the
				// map becomes the text "null".
				node.setText(map.get(key)+"");
				node =null;				
			}
			
		}
	}


/**
 * 重复元素计数
 * @param  currentList 列表
 * @param  i list 的当前位置
 * @param  key list 中当前的内容
 * @return  当前位置之前与 key 相同的元素个数
 */				
		
public static int getVectorNum(ArrayList currentList,int i,String key){
	// Counts matches strictly before position i. For list [a,b,a,a], i=3 and key a, the result is
	// 2, the third "a".
	int currentposition = 0;
	int j = 0;
	for(j = 0 ; j < i ; j ++){
		String listkey = (String)currentList.get(j) ;
		if(listkey.equals(key)|listkey ==key)
			currentposition = currentposition +1;	
	}
	return currentposition;
}
				
				
	/**
	 * Fills subnode in place from element's children and recurses for each child with a fresh
	 * subNode.
	 */
	public static void convertStringXmlToMap(Element element,subNode subnode) throws Exception{
  		 
  		List elements = element.elements();  //子元素集合
  		subNode subN = subnode; //子元素 MAP
		
		

  		Element elem;  //一个子元素
  		subNode sn; //子元素的 subNode 临时对象
  		for(Iterator it = elements.iterator(); it.hasNext();){ 
  		   //遍历每个子元素及元素的子元素
  		   elem = (Element) it.next();  //取得子元素 
  		   // sn is linked into the parent first and filled afterwards by the recursive call at the
  		   // loop's end. For a leaf that call finds no children, so sn stays empty and is not
  		   // stored.
  		   sn = new subNode();  //生成子元素的 subNode 对象
  		   //如果子元素不包含子元素
  		   if(elem.elements().size()==0){	 
  		    //赋值元素
  			if(subN.getHashMap().get(elem.getName().toString()) instanceof String){
  				 // A second leaf with an existing single value moves the old value and the new
  				 // text into a Vector. It also drops the name from the list, and SetVector then
  				 // stores the name with the Vector.
  				 Vector vct = ((Vector)subN.getVc());
  				 
  		    	vct.add(subN.getHashMap().get(elem.getName().toString()));
  		    	subN.getHashMap().remove(elem.getName());
  		    	vct.add(elem.getTextTrim());
  		    	subN.getList().remove(elem.getName());
  		    	subN.SetVector(elem.getName(),vct);
  		    	
  			}
  			else if(subN.getHashMap().get(elem.getName().toString()) instanceof subNode){
  				 Vector vct = (Vector)subN.getVc();
  				 
  		    	vct.add(subN.getHashMap().get(elem.getName().toString()));
  		    	subN.getHashMap().remove(elem.getName());
  		    	vct.add(elem.getTextTrim());
  		    	subN.getList().remove(elem.getName());
  		    	subN.SetVector(elem.getName(),vct);
  			}
  			else if(subN.getHashMap().get(elem.getName().toString()) instanceof Vector){
  				((Vector) subN.getHashMap().get(elem.getName())).add(elem.getTextTrim());
     		}else{
  				// First occurrence of a leaf name is stored as trimmed text.
  				subN.setString(elem.getName(),elem.getTextTrim());
  		   	}
		   }
  		   else{
  			 //如果存在同名key值则组装成Vector并置于list尾部，（有序化）
  			 if(subN.getHashMap().get(elem.getName().toString()) instanceof String){
    				 // Same folding as for leaves, except that the new entry is the still-empty
    				 // subNode sn, which the recursion fills afterwards.
    				 subN.getVc().add(subN.getHashMap().get(elem.getName().toString()));
    		    	subN.getHashMap().remove(elem.getName());
    		    	subN.getVc().add(sn);
    		    	subN.getList().remove(elem.getName());
    		    	subN.SetVector(elem.getName(),subN.getVc());
    		    	
   			}
   			else if(subN.getHashMap().get(elem.getName().toString()) instanceof subNode){
    				 subN.getVc().add(subN.getHashMap().get(elem.getName().toString()));
    		    	subN.getHashMap().remove(elem.getName());
    		    	subN.getVc().add(sn);
    		    	subN.getList().remove(elem.getName());
    		    	subN.SetVector(elem.getName(),subN.getVc());
   			}
   			else if(subN.getHashMap().get(elem.getName().toString()) instanceof Vector){
   				((Vector) subN.getHashMap().get(elem.getName())).add(sn);
      		}else{
      				// First occurrence of a nested element stores sn as a single subNode.
      				subN.setSubNode(elem.getName(),sn);
   		   	}
  			    
  			    
  		   } 
  		   //级联调用
  		   convertStringXmlToMap(elem ,sn); 
  		}
  	}

			
}
