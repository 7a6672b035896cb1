package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.CvGESyslogMessageCode;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.print.PrinterStatus;
import com.ge.med.cse.cvf.print.XpPrintJobListener;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobListener;

public class XpBaseFilmAction extends BaseAction
{
    protected static final Logger logger = Logger.getLogger( XpBaseFilmAction.class.getName() );
    protected PrintService service_ = null;
    protected DocPrintJob job = null;
    protected Doc doc = null;
    protected TransactionLogName tln = null;
    protected boolean useCapable = true;
    
    @Override
    protected String getName()
    {
        return "XP_BASE_FILM";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // nothing to perform on action
    }
    
    public boolean init()
    {
        // The cine check is only done when the capable is in use (see setUseCapable).
        if( useCapable ){
            CineCapable cc = (CineCapable) this.getCapable().getCapable( CineCapable.class.getName() );
            if( cc != null )
                if( cc.getCine() ){
                    logger.log( Level.INFO , "F1 Film action failed as Cine is On." , tln );
                    return false;
                }   
        }
        
        service_ = CvUtils.getDefaultPrintService();
        if( service_ == null )
        {           
            //Get the user message from the resource bundle
            String error = CvUtils.getResourceBundle().getString( "FC_NOT_RUN" );
            //Log the message to user
            logger.log( UserMessageLevel.USER_MSG , error );          
            logger.log( Level.INFO , "{0} Sev5 No print services found !!" , tln );
            //Log to Syslog message file           
            logger.log( Level.SEVERE , CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage() , new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR , error } );          
            return false;
        }      
        
        // A missing PrinterStatus attribute means the film composer is treated as not running.
        PrinterStatus attr = service_.getAttribute( PrinterStatus.class );      
        boolean status = false;
        if( attr != null )
            status = service_.getAttribute( PrinterStatus.class ).getValue();
        if( attr == null || status == false )
        {
            //Get the user message from the resource bundle
            String error = CvUtils.getResourceBundle().getString( "FC_NOT_RUN" );
            //Log the message to user
            logger.log( UserMessageLevel.USER_MSG , error );         
            logger.log( Level.INFO , "{0} Sev5 Error in printing : Film Composer may not be running" , tln );
            //Log to Syslog message file
            logger.log( Level.SEVERE , CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage() , new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR , error } );
            return false;
        }
        job = service_.createPrintJob();
        if( job == null )
        {
            //Get the user message from the resource bundle
            String error = CvUtils.getResourceBundle().getString( "FC_NULL_JOB" );
            //Log the message to user
            logger.log( UserMessageLevel.USER_MSG , error );      
            logger.log( Level.INFO , "{0} Sev5 Error in printing : NULL Dicom Print Job" , tln );
            //Log to Syslog message file
            logger.log( Level.SEVERE , CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage() , new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR , error } );
            return false;
        } 
        // Refuses a second job while a film print is still in progress.
        if( CvUtils.isFilmPrintingInProgress( job ) ){      
            logger.log( Level.WARNING , "{0} Printing already in Progress" , tln );
            return false;
        }
        
        // Success leaves service_ and job set, ready for doPrint.
        return true;
    }
    
   
    /**
     * Needs init to have returned true first so that job is set, and setDoc to have been called
     * with a doc.
     */
    public boolean doPrint( PrintRequestAttributeSet aset )
    {
        if( doc == null )
        {
            // Get the user message from the resource bundle
            String error = CvUtils.getResourceBundle().getString( "FC_NULL_JOB" );
            // Log the message to user
            logger.log( UserMessageLevel.USER_MSG , error );              
            logger.log( Level.SEVERE , "{0} Sev5 Error in printing : NULL Dicom Print doc" , tln );
            // Log to Syslog message file
            logger.log( Level.SEVERE , CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage() , new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR , error } );
            return false;
        }
        // The listener is attached before print so no status event from the job is missed.
        PrintJobListener lsnr = new XpPrintJobListener( doc ); // added to job listener
                                                               // for interactions with status.
        try
        {
            job.addPrintJobListener( lsnr );
            job.print( doc , aset );     
            return true;
        } catch( PrintException pe ) // If an error with printing occurred.
        {
            //Log the message to user
            logger.log( UserMessageLevel.USER_MSG , pe.getLocalizedMessage() );
            //Log the message to manager
            logger.log( Level.SEVERE , "{0} Error in printing due to " + pe.getLocalizedMessage() , tln );
            
            logger.log( Level.SEVERE , CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage() , new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR , pe.getLocalizedMessage() } );
            return false;
        }
        catch( Throwable e )
        {
            // Anything other than PrintException is rethrown unchanged.
            throw e;
        }
    }
    
    
    public void setTransactionLogName( TransactionLogName tln ) {
        this.tln = tln;
    }
    
    public void setDoc( Doc doc ) {
        this.doc = doc;
    }
    
    public void setUseCapable( boolean useCap ) {
        this.useCapable = useCap;
    }
}
