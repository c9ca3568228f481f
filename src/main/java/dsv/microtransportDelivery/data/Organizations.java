/*
 * Pairs an organization id with its name. toString yields only the name, so the object shows as
 * its name wherever it is converted to text.
 */
package dsv.microtransportDelivery.data;

public class Organizations {
    String OrganizationId;
		String Name;
		public Organizations(String newOrganizationId, String newName)	
		{
			super();
			OrganizationId = newOrganizationId;
			Name = newName;
		}
		
		public String getId()
		{
			return OrganizationId;
		}
		public String getName()
		{
			return Name;
		}
		@Override
        public String toString() {
			
            return Name;
        }
}
