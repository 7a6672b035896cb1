/*
 * Loads a CT and a PT series, given in either order, into two DynamicVolume objects and shows them
 * in a set of viewports while their slices are still arriving. run checks the modality pair,
 * validates both image lists, sorts them by location, builds each volume from its geometry, and
 * adds the first slice of each. It then hands the volume models to the dataset loaders on the
 * Swing event thread, and adds the remaining slices on its own thread. Progress, success and
 * failure go to the TaskMonitor under one task name. update, called by an Observable, sets a
 * volatile flag that run polls to stop early.
 */
package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.appframework.DataContext;
import com.ge.med.cse.cvf.dataloader.DatasetLoader;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.basic.DynamicVolumeDatasetModel;
import com.ge.med.cse.cvf.j3d.DynamicVolume;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.Fusion3DCapable;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Loader for fused CT/PT 3d volumes - does the actual fetching of the
 * DICOM slices.
 * <p>
 * Does progress updating, reflective of fetched slices. 
 * This class builds a DynamicVolume of data slices for each series.
 *
 */
public class XpFusionVolumeLoadRunner implements Runnable, Observer
{
	/**
	 * run reads only the first two entries and expects one CT and one PT series among them.
	 */
	private DMObject[] series = null;
	private TaskMonitor taskMonitor = null;

	/**
	 * Written by update on the notifying thread and read by the loading thread; volatile makes the
	 * write visible without locking.
	 */
	private volatile boolean isInterrupted = false;
	/**
	 * run loads into ports[0] through ports[3] by index, so at least four viewports are needed.
	 */
	private J3DViewport[] ports = null;

	/**
	 * Both loaders and both models are looked up from the data context at the start of run and set
	 * back to null in its finally block.
	 */
	private DatasetLoader layeredLoader = null; //--> ct always
	private DatasetLoader baseLoader = null;

	private DynamicVolumeDatasetModel layeredmodel = null; //--> same that of ct
	private DynamicVolumeDatasetModel model = null;    // same that of pet

/*********************************************************************************************************/
	
	public XpFusionVolumeLoadRunner(DMObject[] series, 
			J3DViewport[] ports, TaskMonitor taskMonitor){

		// Arrays.copyOf copies the array, so later changes to the caller's array do not reach the
		// runner, though the DMObject elements are shared.
		if (series != null) {
			this.series = Arrays.copyOf(series, series.length);
		}
		else {
			this.series = null;
		}
		
		if(ports != null ){
			this.ports = Arrays.copyOf(ports, ports.length);
		}else{
			this.ports = null;
		}

		this.taskMonitor = taskMonitor;
	
	}
	
/*********************************************************************************************************/
	
	/**
	 * Runs the volume loading 
	 * <p>
	 * Loading happens incrementally.
	 *
	 */
	
	public void run(){				
		 try{
             
			    DataContext dataConext = ContextProvider.getDataContext(DatasetLoaderUtils.APP_ID);
			    layeredLoader = dataConext.getDatasetLoader("DATASET_3D_FUSION");
			    baseLoader = dataConext.getDatasetLoader("DATASET_3D_SINGLE");
				layeredmodel = (DynamicVolumeDatasetModel) dataConext.getDatasetModel("DATASET_3D_FUSION");
				model = (DynamicVolumeDatasetModel) dataConext.getDatasetModel("DATASET_3D_SINGLE");
				
				DMObject dmoCT = null;
				DMObject dmoPT = null;
				
				// Both entries are read before any check, so series needs at least two elements. A
				// pair other than CT and PT, in either order, leaves both locals null and ends in
				// the INVALID_FUSION_VOLUME failure just below.
				String modObj0 = DicomUtils.getModality(series[0]);
				String modObj1 = DicomUtils.getModality(series[1]);
				
				if(modObj0.equalsIgnoreCase("CT") && modObj1.equalsIgnoreCase("PT")){
					dmoCT = series[0];
					dmoPT = series[1];
				}else if(modObj0.equalsIgnoreCase("PT") && modObj1.equalsIgnoreCase("CT")){
					dmoPT = series[0];
					dmoCT = series[1];
				}
				
			    if(dmoCT == null || dmoPT == null){
			    	taskMonitor.taskFailed("DATA_LOADING_TASK_VOLUME_FUSION", "INVALID_FUSION_VOLUME", null);
			    	return;
			    }	
				
				DMTag[] tagsCT = null;
				DMTag[] tagsPT = null;
				
				DMObject [] ctDMO = null;
				DMObject [] ptDMO = null;
				
				String ptValidFovolume = null;
                String ctValidFovolume = null;
				
				// The null tests always pass here after the check above, so isFusionValid alone
				// decides between loading and the INVALID_FUSION_VOLUME report in the else branch.
				if(dmoCT!=null && dmoPT!=null && DatasetLoaderUtils.isFusionValid(dmoCT, dmoPT)){
					tagsCT = DatasetLoaderUtils.getNeededTags(dmoCT);
					tagsPT = DatasetLoaderUtils.getNeededTags(dmoPT);
					
					if(isInterrupted){
						return;
					}
					
					ctDMO = dmoCT.getRelated("image");
					ptDMO = dmoPT.getRelated("image");
					
					// The PT images are checked by the single-volume dataset's validator and the
					// CT images by the fusion dataset's validator. Both results are status strings
					// compared below.
					ptValidFovolume = model.getDataset().getDataSetValidator().validateImages(ptDMO);
		            ctValidFovolume = layeredmodel.getDataset().getDataSetValidator().validateImages(ctDMO);
					
					// The checks run in order, so a size failure on either series wins over an
					// image-type failure. A CT result equal to error string 4 is reported as it
					// stands, and any pair not both equal to error string 0 ends as
					// VOLUME_NOT_SUPPORTED.
					if (ctValidFovolume.equals("EXCEEEDS_SIZE") ||
						ptValidFovolume.equals("EXCEEEDS_SIZE")) {		
							taskMonitor.taskFailed("DATA_LOADING_TASK_VOLUME_FUSION", "EXCEEEDS_SIZE", null);
							return;
					}else if (ctValidFovolume.equals("INVALID_IMAGETYPE") ||
							ptValidFovolume.equals("INVALID_IMAGETYPE")) {
								taskMonitor.taskFailed("DATA_LOADING_TASK_VOLUME_FUSION", "INVALID_IMAGETYPE", null);
								return;			
					}else if( ctValidFovolume.equals(J3DGeomUtils.getErrorString(4))){
						taskMonitor.taskFailed("DATA_LOADING_TASK_VOLUME_FUSION", ctValidFovolume, null);
						return;
					}else if( !(ctValidFovolume.equals(J3DGeomUtils.getErrorString(0)) && ptValidFovolume.equals(J3DGeomUtils.getErrorString(0)))){
						taskMonitor.taskFailed("DATA_LOADING_TASK_VOLUME_FUSION", "VOLUME_NOT_SUPPORTED", null);
						return;
					}
					
					
					// On a failed pairing this shows a modal dialog over ports[0] and returns
					// without calling taskBegin or taskFailed for this task.
					if(CvImageFusionUtils.isValidFusionCombination(dmoCT, dmoPT) == false){
						JOptionPane.showMessageDialog(ports[0],
								CvUtils.getResourceBundle().getObject("ERROR_MATCHING_SLICE_NOT_FOUND"),
								CvUtils.getResourceBundle().getString("MEDIA_VIEWER_TITLE"),
								JOptionPane.ERROR_MESSAGE);
						 return;
					}
					
					//best effort to place images in order
					CvImageFusionUtils.sortImagesByLocation(ctDMO);
					CvImageFusionUtils.sortImagesByLocation(ptDMO);
					
					// Geometry of the CT volume
					double[] ulcCT = new double[3];
					double[] resxCT = new double[3];
					double[] resyCT = new double[3];
					double[] reszCT = new double[3];
					int[] dimCT = new int[3];
					
					// getVolumeGeometry fills the five caller-allocated arrays in place, and the
					// volume is built from them together with the sorted image list.
					J3DGeomUtils.getVolumeGeometry(ctDMO, ulcCT, resxCT, resyCT, reszCT, dimCT);  
					
					DynamicVolume dvol1CT = new DynamicVolume(dimCT,ulcCT,resxCT,resyCT,reszCT,ctDMO);
					
					
					double[] ulcPT = new double[3];
					double[] resxPT = new double[3];
					double[] resyPT = new double[3];
					double[] reszPT = new double[3];
					int[] dimPT = new int[3];
					
					J3DGeomUtils.getVolumeGeometry(ptDMO, ulcPT, resxPT, resyPT, reszPT, dimPT); 
					
					DynamicVolume dvol2PT = new DynamicVolume(dimPT,ulcPT,resxPT,resyPT,reszPT,ptDMO);
					
					
					int ctlength = ctDMO.length;
					int ptlength = ptDMO.length;
					
					// The progress range follows the longer series. For example, 120 CT slices and
					// 80 PT slices give max 120, so taskBegin gets 120 and the loop later reports
					// 1 through 119.
					int max = Math.max(ctlength, ptlength);
					
					if(taskMonitor != null){
						taskMonitor.taskBegin("DATA_LOADING_TASK_VOLUME_FUSION", max);
					}
					
					//load first CT and PT images in one go
					dvol1CT.addImage(ctDMO[0].getImages(tagsCT)[0]);
					dvol2PT.addImage(ptDMO[0].getImages(tagsPT)[0]);
					
					// If the volume reports no modality after its first slice, the modality of the
					// first image object is set on it.
					String modForVol1CT = DicomUtils.getModality((XpDicomObject)dvol1CT);
					if(modForVol1CT==null||modForVol1CT.equals("")){
						dvol1CT.setModality(DicomUtils.getModality(ctDMO[0]));
					}
					
					String modForVol2PT = DicomUtils.getModality((XpDicomObject)dvol2PT);
					if(modForVol2PT==null||modForVol2PT.equals("")){
						dvol2PT.setModality(DicomUtils.getModality(ptDMO[0]));
					}
					
					J3DVolumeModel volModelPT = new J3DVolumeModel(dvol2PT);
					model.putVolumeModel(0, volModelPT);
					
					J3DVolumeModel volModelCT = new J3DVolumeModel(dvol1CT);
	        
					// clearVolumeModels drops whatever the single-volume model held, and the PT
					// model is then put back at index 0. The fusion model holds the CT volume at
					// index 0.
					model.clearVolumeModels();
					model.putVolumeModel(0, volModelPT);
					layeredmodel.putVolumeModel(0, volModelCT);      
					// invokeAndWait runs the viewport loading on the Swing event thread and blocks
					// this thread until it finishes, so the slice loop starts only after every
					// viewport is loaded. Its InterruptedException is handled by the catch below.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {

							// ports[0] gets the CT model through the single-volume loader and
							// ports 1 to 3 get the PT model. Every Fusion3DCapable port is then
							// also loaded by the fusion loader with the CT model.
							baseLoader.load(ports[0], layeredmodel, CvPropertiesManager.getProperties(), taskMonitor);
							baseLoader.load(ports[1], model, CvPropertiesManager.getProperties(), taskMonitor);
							baseLoader.load(ports[2], model, CvPropertiesManager.getProperties(), taskMonitor);
							baseLoader.load(ports[3], model, CvPropertiesManager.getProperties(), taskMonitor);

							for (int i = 0; i < ports.length; i++) {
								if (ports[i] instanceof Fusion3DCapable) {
									layeredLoader.load(ports[i], layeredmodel, CvPropertiesManager.getProperties(), taskMonitor);
								} 
							}

						}
					});

					
					if(taskMonitor != null){
	        			taskMonitor.taskProgress("DATA_LOADING_TASK_VOLUME_FUSION", 0);
	        		}
	        	 
					//load remaining slices in partial volume mode
					for(int i=1; i<max; i++){
						
						if(i<ctlength){
							dvol1CT.addImage(ctDMO[i].getImages(tagsCT)[0]);
						}
						
						if(i<ptlength){
							dvol2PT.addImage(ptDMO[i].getImages(tagsPT)[0]);
						}
						
						if(taskMonitor != null){
		        			taskMonitor.taskProgress("DATA_LOADING_TASK_VOLUME_FUSION", i);
		        		}
		        		
		        		if(isInterrupted){
		        			return;
		        		}
					
					}
					
					// Both volumes are marked complete only after every slice of both series has
					// been added.
					dvol1CT.setLoadingComplete();
					dvol2PT.setLoadingComplete();
					
					if(taskMonitor != null){
	        			taskMonitor.taskDone("DATA_LOADING_TASK_VOLUME_FUSION");
	        		}
				}else{
		          taskMonitor.taskFailed("DATA_LOADING_TASK_VOLUME_FUSION", "INVALID_FUSION_VOLUME", null);
		         }   
			}catch (Exception ex){
				ex.printStackTrace();
				if (!(ex instanceof InterruptedException))
				{
					// This failure is reported under the fusion task name. An
					// InterruptedException, such as one from invokeAndWait, is printed but
					// not reported.
					taskMonitor.taskFailed("DATA_LOADING_TASK_VOLUME_FUSION", "DATA_LOADING_EXCEPTION", ex);
					
				}
		        
		      }finally{                      
			        // This runs on every exit, early returns included. After it, series and ports
			        // are null, so each instance supports a single run.
			        series = null;
			        ports = null;	
			        layeredLoader = null;
			        baseLoader = null;
			        layeredmodel = null;
			        model = null;		      
		      }			
	}

/*********************************************************************************************************/
	
	@Override
	public void update(Observable o, Object arg){
		// Any notification, whatever its argument, requests a stop, which run honours at its next
		// flag check.
		isInterrupted = true;
		
	}

/*********************************************************************************************************/
	
}
