/*
 * Builds a one-line system label from an image object's DICOM manufacturer, model name and
 * magnetic field strength. When the manufacturer is absent, blank or not prefixed "GE", the label
 * is "manufacturer model". Otherwise it is the model name followed by a field strength in tesla.
 * The strength is filled in only for MR images that are not secondary captures. Each call
 * overwrites the result field.
 */
package com.ge.med.cse.cvf.formatter;

import com.ge.hc.cse.commons.interfaces.Formatter;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.terra.tap.dm.DMObject;

public class SystemNameFormatter implements Formatter 
{
	private String result = null;
	
	public SystemNameFormatter()
	{
	}

	public Object format(DMObject dmo)
	{
		
		result = "";
		if(dmo==null) return null;
		
		    	        
        String manufacturer = (String) dmo.getValue(0x0008,0x0070); 
        String model = (String) dmo.getValue(0x0008,0x1090); 
        String magStrength = (String) dmo.getValue(0x0018,0x0087); 
        String modality = DicomUtils.getModality(dmo);
        
        boolean mfgByGE = com.ge.hc.cse.commons.formatters.DicomUtils.manufactureByGE(dmo);
    	boolean notMfgByGE = false;
    	// notMfgByGE is true when the trimmed manufacturer is null, empty or does not start with
    	// "GE".
    	if(manufacturer != null){notMfgByGE = (manufacturer.trim().length()==0 || manufacturer.trim().substring(0, 2).equals("GE") == false);}
    	else{notMfgByGE = true;}
        
    	String AManufacturer=(manufacturer!=null)?manufacturer.trim():"";
    	String cl_ModelName = (model != null)?model.trim():"";
        
        String sop_class_uid = (String) dmo.getValue(0x0008,0x0016); 
        // This UID is the DICOM Secondary Capture Image Storage SOP class; such images get no
        // field strength.
        boolean SecondaryCap = (sop_class_uid.equals("1.2.840.10008.5.1.4.1.1.7"))?true:false;
        
        String AModelName = "";
    	// GENESIS_FOREIGN and GENESIS_SIGNA map to shorter display names; with no model,
    	// AModelName stays empty.
    	if (model!=null)
    		if (cl_ModelName.equals("GENESIS_FOREIGN"))AModelName = "GENESIS"; 
    		else if (cl_ModelName.equals("GENESIS_SIGNA"))AModelName = "Signa";
    		else AModelName=cl_ModelName;

        
        float magst = 0.0f;
        // A missing or unparsable strength leaves magst at 0.
        try{magst = Float.parseFloat(magStrength);}catch(Exception ex){}
        
        float flt_magStrength_Tesla = 0.0f;
        // For GE devices a value above 175 is divided by 10000, as gauss to tesla: 15000 becomes
        // 1.5. Smaller values are kept as they are.
        if(mfgByGE == true && 175  < magst)flt_magStrength_Tesla=(float)(magst/10000.0);
        else flt_magStrength_Tesla=magst;
        
        String subresult = "";
        // The float is printed with a "T" suffix, e.g. "1.5T".
        if( "MR".equalsIgnoreCase(modality) && (SecondaryCap == false))subresult = flt_magStrength_Tesla + "T";
        else subresult = "";
        
        if(notMfgByGE)
        {
        	if(AManufacturer.trim().length()!=0) 
            {
            	result += AManufacturer+ " ";
            }
            result += AModelName;
        }
        else result=AModelName.trim()+ " " +subresult;
             
        return result;
    }
}
