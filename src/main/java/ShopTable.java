/*
 * Builds, once, a map from shop id to its integer data from the SHOP table of the shared
 * ResourceLoader2, then releases that table.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class ShopTable {
	static Hashtable shopTable;
	
	public static void loadShopTable(){
		if(shopTable==null){
			shopTable =new Hashtable();
			ResourceLoader2 loader=  ResourceLoader2.getInstance();
			
			Hashtable table= loader.getTable("SHOP");
			
			Enumeration keys= table.keys();
			while(keys.hasMoreElements()){
				String data= (String)table.get(keys.nextElement());
				
				// Each value is a comma list whose first number is the shop id and the rest its
				// data; for example, "7,10,20" stores key 7 with {10,20}. If an id repeats, the
				// entry read last is kept.
				int[] igroup= ResourceLoader2.parseInts(data, 0, ",",0);
				int[] shopInfo= new int[igroup.length-1];
				System.arraycopy(igroup, 1, shopInfo, 0, shopInfo.length);
				Integer shopId= new Integer(igroup[0]);
				
				shopTable.put(shopId, shopInfo);
			}
			
			loader.release("SHOP");
		}
	}
	
	
}
