/*
 * Drains the shared Modbus message buffer in one batch and dispatches each entry by its sixth
 * field. Producers are held off through GV.clearing_buffer while the buffer is copied and emptied;
 * the finally block lowers that flag again and clears GV.modbus_buffer_clear. Change reports are
 * compared bit by bit and become log entries or entries in the 10DI and 8AI buffers. Write
 * requests go to the 4DO, 4AO and PRO2E helpers, and 4DO and PRO2E writes are sent once each after
 * the loop.
 */
package modbus;

import app.Api;

import hardware.GPIO;

import java.util.Vector;

import main.Diagnostics;
import main.GV;

public class Modbus_message implements Runnable 
{
    /**
     * One slot per configured 4DO module, indexed by its per-type position, with -1 meaning no
     * value yet. It is recreated at the start of each run.
     */
    public static int[] do4WriteVal;
    /**
     * Marks 4DO modules with a pending write; after the loop, process_4do_values is called only
     * for those set to true.
     */
    public static boolean[] do4Writen;


    public Modbus_message()
    {
    }
	
    @Override
    public void run()
    {
        String currentBuffer = "";
        boolean msg4doSend = false;
        boolean msgPro2eSend = false;

        do4WriteVal = new int[GV.nr_extensions_4do];
        do4Writen = new boolean[GV.nr_extensions_4do];
        for(int i=0; i<GV.nr_extensions_4do ; i++)
        {
            do4WriteVal[i] = -1;//no value yet
            do4Writen[i] = false;//no values yet, so no message to send
        }

        GV.clearing_buffer = true;//stop others from putting in buffers
        Diagnostics.System_out_println("clearing modbus buffer" + "\r");

        //put elements in temp array and clear buffer
        String[] gvBuffer = null;
        gvBuffer = new String[GV.modbus_buffer.size()];
        GV.modbus_buffer.copyInto(gvBuffer);
        try
        {
            GV.modbus_buffer.removeAllElements();
            
            for (int i=0;i<gvBuffer.length;i++)
            {
                currentBuffer = gvBuffer[i];
                // Field 5 selects the action by substring. The checks below are independent ifs,
                // so an entry whose field 5 contains several keywords runs each matching action.
                String[] values = split(currentBuffer, "||");
                //Log message
                if(values[5].indexOf("from") >= 0)
                {
                    //fields: module position, modbus address, register value, current value, ai input
                    
                    String modulePos = values[0];
                    String modbusAddress = values[1];
                    String registerMsgTmp = values[2];
                    String currentValueMsgTmp = values[3];
                    String aiInputTmp = values[4];
                    

                    // Field 2 holds the previous register value and field 3 the current one. Both
                    // become 10-character binary strings, most significant bit first, so position
                    // j holds bit 9-j.
                    int registerIntVal = Integer.parseInt(registerMsgTmp);
                    int currentIntValVal = Integer.parseInt(currentValueMsgTmp);

                    String binaryRegister = Integer.toBinaryString(registerIntVal);
                    String currentBinaryVal = Integer.toBinaryString(currentIntValVal);

                    binaryRegister = padBinary(binaryRegister);
                    currentBinaryVal = padBinary(currentBinaryVal);

                    int iModulePos = Integer.parseInt(modulePos);

                    if(GV.extensionType[iModulePos].toString().indexOf("GSM-PRO-4DO") >= 0)
                    {
                        //check if value has changed
                        for (int j=6;j<10;j++)
                        {
                            // Positions 6 to 9 are the four lowest bits, numbered DO(10-j).
                            // Example: previous 1 (0000000001) and current 3 (0000000011) differ
                            // only at position 8, which logs DO2 changed from 0 to 1.
                            if (!(currentBinaryVal.substring(j, j+1).equals(binaryRegister.substring(j, j+1))))
                            {
                                //log that value has changed and that we put in in log_buffer
                                
                                String log_message = "GSM-PRO-4DO on address " + modbusAddress + " DO" + (10-j) + " changed from: " + binaryRegister.substring(j, j+1) + " to " + currentBinaryVal.substring(j, j+1);
                                Diagnostics.System_out_println(log_message);//print log message
                                GV.log_buffer_time=GV.log_buffer_time_val;//set log buffer time
                                // The same text also goes to the app API, but only when both
                                // useAPP and mobileData are true.
                                String sms_message = "event_log|| - "+log_message+"||";//make the message
                                GV.log_buffer.addElement(sms_message);//add log message to log_buffer

                                //remote logging to remote server
                                if (GV.useAPP.equalsIgnoreCase("true"))
                                {
                                    if (GV.mobileData.equalsIgnoreCase("True"))
                                    {
                                        Api.add_message_to_buffer("event",log_message);
                                    }
                                }
                            }
                        }
                    }

                    if(GV.extensionType[iModulePos].toString().indexOf("GSM-PRO-10DI") >= 0)
                    {
                        //check if value has changed
                        for (int j=0;j<10;j++)
                        {
                            // Each changed bit of the ten becomes its own ext_10di_buffer entry
                            // with input number 10-j and the edge: rising when the previous bit
                            // was 0, falling when it was 1.
                            if (!(currentBinaryVal.substring(j, j+1).equals(binaryRegister.substring(j, j+1))))
                            {
                                String edge = "";
                                if (binaryRegister.substring(j, j+1).equals("0"))//rising edge
                                {
                                    edge = "rising";
                                }
                                else if (binaryRegister.substring(j, j+1).equals("1"))//falling edge
                                {
                                    edge = "falling";
                                }

                                String overRule = modulePos + "||" + modbusAddress + "||" + registerMsgTmp + "||" + currentValueMsgTmp + "||" + (10-j) + "||" + edge;
                                GV.ext_10di_buffer.addElement(overRule);
                                GV.ext_10di_buffer_time = GV.ext_10di_buffer_time_val;
                            }
                        }
                    }


                    if(GV.extensionType[Integer.parseInt(modulePos)].toString().indexOf("GSM-PRO-8AI") >= 0)
                    {
                        // For 8AI, the first five fields are forwarded with no bit comparison.
                        String overRule = modulePos + "||" + modbusAddress + "||" + registerMsgTmp + "||" + currentValueMsgTmp + "||" + aiInputTmp;
                        GV.ext_8ai_buffer.addElement(overRule);
                        GV.ext_8ai_buffer_time = GV.ext_8ai_buffer_time_val;
                    }

                }

                //modbus write to 4DO extension
                if((values[5].indexOf("to_4do")) >= 0)
                {
                    msg4doSend = true;
                    // The actual 4DO writes happen after the loop, for modules marked in
                    // do4Writen.
                    ext_4do.process_modbus_to_4do(values[0],values[1],values[2],values[3],values[4]);

                }

                //modbus write to 4AO extension
                if((values[5].indexOf("to_4ao")) >= 0)
                {
                    int modulePos = Integer.parseInt(values[0]);
                    int portNr = Integer.parseInt(values[2]);
                    String value_to_write = values[3];

                    ext_4ao.process_4ao_value(modulePos, portNr, value_to_write);

                }

                //modbus write to PRO2E DO from extension
                if((values[5].indexOf("to_pro2e_do")) >= 0)
                {
                    // The PRO2E output is written once after the loop with GV.pro2eWriteVal,
                    // however many entries request it.
                    msgPro2eSend = true;
                    ext_pro2e.pro2e_process_modbus_do(values[2],values[3]);
                }

                //modbus write to PRO2E LED
                if((values[5].indexOf("to_pro2e_led")) >= 0)
                {
                    GPIO.write_io_led_register(Integer.parseInt(values[2]), Integer.parseInt(values[3]));
                }

                //preset single register
                if((values[5].indexOf("preset_register")) >= 0)
                {
                    // Fields 0, 1 and 2 are the address, register and value. Afterwards, any of
                    // the first three one-shot flags set for the 4DO at that address are cleared,
                    // and the value is stored as their time. The outer loop repeats this per
                    // configured 4DO, but later passes find the flags already cleared.
                    Modbus_protocol.preset_register(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
                    for (int j=0;j<GV.nr_extensions;j++)
                    {
                        if(GV.extensionType[j].indexOf("GSM-PRO-4DO") >= 0)
                        {
                            int modulePos = Extensions.get_modulepos_by_modbus_address(Integer.parseInt(values[0]), "GSM-PRO-4DO");
                            for (int k=0;k<3;k++)
                            {
                                if (GV.ext_4do_one_shot_set[k][modulePos])
                                {
                                    GV.ext_4do_one_shot_set[k][modulePos] = false;
                                    GV.ext_4do_one_shot_time[k][modulePos] = Integer.parseInt(values[2]);
                                }
                            }
                        }
                    }
                    Thread.sleep(50);
                }
            }

            if(msgPro2eSend == true)
            {
                //only send one output message for all in modbus_buffer
                Modbus_protocol.preset_register(GV.pro2eAddress, GV.pro2e_do_reg, GV.pro2eWriteVal);
                Thread.sleep(50);
                GPIO.set_do_led();//also update the PRO2E LED
            }

            if(msg4doSend == true)
            {
                //only send one output message per 4DO module for all in modbus_buffer
                for (int j=0;j<GV.nr_extensions_4do;j++)
                {
                    if(do4Writen[j])
                    {
                        ext_4do.process_4do_values(j);
                    }
                }
            }

        }
        catch(Exception e)
        {
            // An exception ends the batch: the remaining entries, already removed from the buffer,
            // are not processed, and the combined writes after the loop are skipped.
            Diagnostics.System_out_println("Exception found in modbus_message run: " + e.toString() + "\r");
        }
        finally
        {
            GV.clearing_buffer = false;//allow others to put in buffers again
            GV.modbus_buffer_clear = false;
        }
    }

    /**
     * Left-pads with zeros to 10 characters; a string of 10 or more is returned unchanged, so
     * values of 1024 or more shift the bit positions used in run. Example: "101" becomes
     * "0000000101".
     */
    private static String padBinary(String binVal)
    {
        String returnValue = binVal;
        if (!(binVal.length() == 10))
        {
            switch (binVal.length())
            {
                case 0: returnValue = "0000000000" + binVal;break;
                case 1: returnValue = "000000000" + binVal;break;
                case 2: returnValue = "00000000" + binVal;break;
                case 3: returnValue = "0000000" + binVal;break;
                case 4: returnValue = "000000" + binVal;break;
                case 5: returnValue = "00000" + binVal;break;
                case 6: returnValue = "0000" + binVal;break;
                case 7: returnValue = "000" + binVal;break;
                case 8: returnValue = "00" + binVal;break;
                case 9: returnValue = "0" + binVal;break;

                default:
                    break;
            }
        }
        return returnValue;
    }


    /**
     * Same splitting as in Extensions: the part after the last separator is always kept, even when
     * empty.
     */
    private static String[] split(String text, String separator)
    {
        Vector<String> nodes = new Vector<String>();
        String[] dirString = null;

        try
        {
            // Parse nodes into vector
            int index = text.indexOf(separator);
            while(index>=0)
            {
                nodes.addElement( text.substring(0, index) );
                text = text.substring(index+separator.length());
                index = text.indexOf(separator);
            }
            nodes.addElement( text );

            // Get the nodes into string array
            dirString = new String[nodes.size()];

            if (nodes.size() > 0)
            {
                for (int i=0;i<nodes.size();i++)
                {
                    String tmpString = nodes.elementAt(i);
                    dirString[i] = tmpString;
                }
            }
        }
        catch(Exception e)
        {
            Diagnostics.System_out_println("Exception found in FileHandler split: " + e.toString() + "\r");
        }
        return dirString;
    }
	
}//end modbus_message
