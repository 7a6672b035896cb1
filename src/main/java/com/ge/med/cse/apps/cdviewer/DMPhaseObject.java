/*
 * Presents a chosen subset of a series' images as one series-typed data-model object. The DMPhase
 * peer answers image, composite and pixel queries by concatenating each image's results in array
 * order. Tags, locking and non-image relations are forwarded to the parent series, and single
 * values are read from the first image. Writes and lifecycle calls are ignored.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

public class DMPhaseObject extends DMObject {

	/**
	 * This field is initialised after the superclass constructor has run, so it captures whatever
	 * peer that constructor stored.
	 */
	DMiObject peer = this.getPeer();
	
	public DMPhaseObject(final DMObject[] images, final DMObject ser) {
		// images must be non-empty, because the session comes from its first element.
		super(new DMPhase(images, ser), images[0].getSession());
	}

	static class DMPhase implements DMiObject {

		DMObject[] imageObjects;
		DMObject parentSeries;
		DMiComposite[] composites;
		/**
		 * The counter is shared across all phases, so IDs stay distinct even for phases of the
		 * same series.
		 */
		static int id = 1000;
		String ID = null;
		public DMPhase(final DMObject[] img, final DMObject series) {
			// This is a shallow copy: later changes to the caller's array do not alter this phase,
			// though the image objects themselves are shared.
			imageObjects = Arrays.copyOf(img, img.length);
			parentSeries = series;
		}

		@Override
		public void attach() {
		}

		@Override
		public void delete() {
		}

		@Override
		public void detach() {
		}
		
		@Override
		public DMiComposite[] getComposites(DMQuery q) {
			// The array is built once and cached; the query is not consulted, so every later call
			// returns the same array.
			if(composites == null){
				ArrayList<DMiComposite> comps = new ArrayList<DMiComposite>();
				for(DMObject img: imageObjects){
					DMComposite[] comarr = img.getComposites();
					for(DMComposite c:comarr){
						comps.add(c.getPeer());
					}
				}
				composites = comps.toArray(new DMiComposite[0]);
			}
			return composites;
		}

		@Override
		public String getID() {
			if(ID == null){
				// For a series ID "S", the first phase to ask gets "S1000" and the next gets
				// "S1001"; each phase's ID is then fixed.
				ID = parentSeries.getID() + id;
				id++;
			}
			return ID;
		}

		@Override
		public DMiImage[] getImages(DMTag[] tags) {
			ArrayList<DMiImage> dmi = new ArrayList<DMiImage>();
			for(DMObject img: imageObjects){
				DMImage[] imgs = img.getImages(tags);
				for(DMImage di:imgs){
					dmi.add(di.getPeer());
				}
			}
			return dmi.toArray(new DMiImage[0]);
		}

		@Override
		public int getLock() {
			return parentSeries.getLock();
		}

		@Override
		public int getNumberOfComposites(DMQuery q) {
			return getComposites(q).length;
		}

		@Override
		public int getNumberOfRelated(String ieType, DMQuery q) {
			// The image count comes from the stored array without building peers; other types go
			// through the parent series.
			if("image".equals(ieType))
				return imageObjects.length;
			else
				return this.getRelated(ieType, q).length;
		}

		@Override
		public BufferedImage[] getPixelData(DMTag[] tags) {
			ArrayList<BufferedImage> bufimg = new ArrayList<BufferedImage>();
			for(DMObject img:imageObjects){
				BufferedImage[] bis = img.getPixelData(tags);
				for(BufferedImage bi:bis)
					bufimg.add(bi);	
			}
			return bufimg.toArray(new BufferedImage[0]);
		} 
		
		@Override
		public DMiObject[] getRelated(String ieType, DMQuery q) {
			if("image".equals(ieType)){
				ArrayList<DMiObject> dmio = new ArrayList<DMiObject>();
				for(DMObject img: imageObjects){
					dmio.add(img.getPeer());
				}
				return dmio.toArray(new DMiObject[0]);
			}else
				return parentSeries.getPeer().getRelated(ieType, q);
		}

		@Override
		public void getRelated(String type, DMQuery q, DMiObjectReceiver cb) {
			parentSeries.getPeer().getRelated(type, q, cb);
		}

		@Override
		public DMTag[] getTags() {
			return parentSeries.getPeer().getTags();
		}

		@Override
		public String getType() {
			return "series";
		}

		@Override
		public Object getValue(DMTag t) {
			// Series-level values are taken from the first image only.
			return imageObjects[0].getValue(t);
		}

		@Override
		public void getValues(DMElement[] elements) {
			imageObjects[0].getValues(elements);
		}

		@Override
		public void setLock(int lockType) {
			parentSeries.setLock(lockType);
		}

		@Override
		public void setValues(DMElement[] elements) {
		}

	}

}
