/*
 * Checks at startup which configured Modbus extensions answer with the identifier of their
 * configured type, and builds text status reports of their I/O. Both main methods walk parallel GV
 * arrays indexed by position in the overall extension list. check_extensions writes
 * ar_modbusResponding, and get_all_extension_status reads it to choose between a full report and a
 * single not-responding line. Per-type names and statuses sit in separate arrays indexed by
 * position within that type, which get_modulepos_by_modbus_address finds from the Modbus address.
 * Results leave through shared GV buffers, and each addition also sets that buffer's timer field.
 */
package modbus;

import java.util.Vector;

import main.Diagnostics;
import main.GV;

import dratevel.TCP_portal;

public class Extensions
{
    
    /**
     * Probes each configured extension up to three times and returns false when the error count
     * equals the number of configured extensions, true otherwise. A silent extension and a
     * wrong-type reply both count as errors, so two extensions where one is silent and one reports
     * another type give false. With zero configured extensions both counts are 0, so the result is
     * also false. An exception before the final comparison is logged and true is returned.
     */
    public static boolean check_extensions()
    {
        boolean extensionsFound = true;
        // Counts down failed tries for the current extension. It reaches 0 on the third -1 reply,
        // the same try on which j reaches 3, so the error is recorded once per silent extension;
        // it is reset to 3 after each extension.
        int modbusRetries = 3;
        int j;
        String errorMsg = "";
        int nrErrors = 0;
        
        
        try
        {
            //check which extensions connected to the bus
            for (int i=0;i<GV.nr_extensions;i++)
            {
                //if nothing found first here try once again
                j = 0;
                while (j < 3)// try max three times
                {
                    //request diagnostic info from extension
                    Modbus_protocol.send_diagnostic_request(GV.extensionAddress[i], 170);
                    // Each bus operation is followed by a 50 ms pause before the next one.
                    Thread.sleep(50);
                    //read out answer
                    int returndata = Modbus_protocol.read_register(GV.extensionAddress[i],5,1);
                    Thread.sleep(50);
                    if(returndata == -1)//nothing found, try again
                    {
                        //check how many times you tried already
                        modbusRetries = modbusRetries -1;
                        if(modbusRetries <= 0)//nr of retries depleted - log that there was a problem
                        {
                            nrErrors++;
                            String eventMessage = "";

                            // Each failure appends its own line; the collected text is printed and
                            // queued once, after all extensions are checked.
                            errorMsg = errorMsg + GV.moduleName + " \r"+ GV.extensionType[i] + " on Modbus address " + GV.extensionAddress[i] + " not responding on startup" + "\r\n";
                            GV.ar_modbusResponding[i] = false;//this specific extension is not responding
                            if (GV.remotePortal == true)
                            {
                                eventMessage = GV.extensionType[i] + " on Modbus address " + GV.extensionAddress[i] + " not responding on startup";
                                String tmpInsertEvent = TCP_portal.event_to_json(eventMessage);
                                // The event is wrapped with INSERTEVENT, the IMEI, the JSON text
                                // and the alert tag, each separated by ~~, before it is queued for
                                // the TCP portal.
                                tmpInsertEvent = "~~INSERTEVENT~~"+GV.imei+"~~"+tmpInsertEvent+"~~alert~~";
                                GV.tcp_buffer.addElement(tmpInsertEvent);// add event to event buffer
                                GV.tcp_buffer_time = GV.tcp_buffer_time_val;
                            }
                        }
                        j++;
                    }
                    else //extension found, check if it matches the configured type
                    {
                        // The configured type only has to contain the product name, and the reply
                        // must equal that type's identifier: 0x01, 0x02, 0x03 or 0x1C. Any other
                        // pairing, including a valid identifier under the wrong configured type,
                        // falls to the wrong-extension branch.
                        if(GV.extensionType[i].indexOf("GSM-PRO-4DO") >= 0 && returndata == 0x01)
                        {
                            GV.ar_modbusResponding[i] = true;//this specific extension is responding
                        }
                        else if(GV.extensionType[i].indexOf("GSM-PRO-10DI") >= 0 && returndata == 0x02)
                        {
                            GV.ar_modbusResponding[i] = true;//this specific extension is responding
                        }
                        else if(GV.extensionType[i].indexOf("GSM-PRO-8AI") >= 0 && returndata == 0x03)
                        {
                            GV.ar_modbusResponding[i] = true;//this specific extension is responding
                            ext_8ai.set_ai8_type(i,GV.extensionAddress[i]);//set the type of ai config
                        }
                        else if(GV.extensionType[i].indexOf("GSM-PRO-4AO") >= 0 && returndata == 0x1C)
                        {
                            GV.ar_modbusResponding[i] = true;//this specific extension is responding
                        }
                        else //wrong extension
                        {
                            nrErrors++;
                            errorMsg = errorMsg + "ERROR: modbus wrong extension type configured" + "\r";
                            Diagnostics.System_out_println("ERROR: wrong extension type configured" + "\r");
                            GV.ar_modbusResponding[i] = false;//this specific extension is not responding
                        }
                        // Ends the retry loop after the first reply other than -1, whether or not
                        // the type matched.
                        j = 3;
                    }
                }
                modbusRetries = 3;
                Thread.sleep(50);
            }
            //log that there was a problem on startup, if any
            if(nrErrors > 0)
            {
                Diagnostics.System_out_println(errorMsg);
                // Queued only when at least one error occurred; a clean start adds nothing to the
                // settings buffer.
                GV.settings_message_buffer.addElement(errorMsg);
                GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
            }
            //if not a single extension is found, return false
            if (nrErrors == GV.nr_extensions)
            {
                extensionsFound = false;
            }


        }
        catch(Exception e)
        {
            Diagnostics.System_out_println("Exception found in check_extensions: " + e.toString() + "\r");
        }

        return extensionsFound;
    }

    
    /**
     * Builds one text block per configured extension and returns them joined, each followed by
     * \r\n, with a final \r. When sendSMS is true, each block is also queued as its own SMS in the
     * form sender||text||false||. Each I/O is listed as name=value, using the configured per-type
     * name when present and a numbered default such as DO1 otherwise.
     */
    public static String get_all_extension_status(boolean sendSMS, String sender)
    {
        String allMessages = "";
        String tempMessage = "";
        String sms_text = "";
        
        for (int i=0;i<GV.nr_extensions;i++)
        {

            int modulePos = get_modulepos_by_modbus_address(GV.extensionAddress[i],GV.extensionType[i]);

            if (GV.ar_modbusResponding[i])
            {
                // Turns the raw value into one bit per I/O, lowest bit first. Example: value 5
                // with 4 I/Os gives "101", padded to "0101", reversed to "1||0||1||0||", which
                // splits to 1,0,1,0 plus a trailing empty element, so DO1=1, DO2=0, DO3=1, DO4=0.
                String tempString = Integer.toBinaryString(GV.ar_modbusValue[i]);
                int addZeros = GV.extensionNrIo[i] -tempString.length();
                if(addZeros > 0)
                {
                    for (int j=0;j<addZeros;j++)
                    {
                        tempString = "0" + tempString;
                    }
                }
                String correct = "";
                for (int j=tempString.length()-1;j>=0;j--)
                {
                    correct = correct + tempString.charAt(j) + "||";
                }

                String[] extensionBits = splitString(correct, "||");
                
                if (GV.extensionModuleName[i] != null)
                {
                    tempMessage = tempMessage + GV.extensionModuleName[i] + " (" + GV.extensionType[i] + ") on address " + GV.extensionAddress[i] + "\r";
                    // After the first newline is appended, sender is "USB\n" and no longer equals
                    // "USB", so later checks in this call leave it unchanged.
                    if (sender.equalsIgnoreCase("USB"))
                    {
                        sender = sender + '\n';
                    }
                }
                else
                {
                    tempMessage = tempMessage + "extension (" + GV.extensionType[i] + ") on address " + GV.extensionAddress[i] + "\r";
                    if (sender.equalsIgnoreCase("USB"))
                    {
                        sender = sender + '\n';
                    }
                }

                // Type matching here uses equals, so the configured type must be exactly the
                // product name. When modulePos is -1, the default DO names are used.
                if (GV.extensionType[i].equals("GSM-PRO-4DO"))
                {
                    int nrMax = 4;
                    for (int k=0;k<nrMax;k++)
                    {
                        if ((modulePos != -1) && (GV.ext_4do_io_name[k][modulePos] != null))
                        {
                            tempMessage = tempMessage + GV.ext_4do_io_name[k][modulePos] + "=" + extensionBits[k] + "\r";
                            if (sender.equalsIgnoreCase("USB"))
                            {
                                sender = sender + '\n';
                            }
                        }
                        else
                        {
                            tempMessage = tempMessage + "DO" + (k+1) + "=" + extensionBits[k] + "\r";
                            if (sender.equalsIgnoreCase("USB"))
                            {
                                sender = sender + '\n';
                            }
                        }
                    }
                }

                if (GV.extensionType[i].equals("GSM-PRO-10DI"))
                {
                    int nrMax = 10;
                    for (int k=0;k<nrMax;k++)
                    {
                        if ((modulePos != -1) && (GV.ext_10di_io_name[k][modulePos] != null))
                        {
                            tempMessage = tempMessage + GV.ext_10di_io_name[k][modulePos] + "=" + extensionBits[k] + "\r";
                            if (sender.equalsIgnoreCase("USB"))
                            {
                                sender = sender + '\n';
                            }
                        }
                        else
                        {
                            tempMessage = tempMessage + "DI" + (k+1) + "=" + extensionBits[k] + "\r";
                            if (sender.equalsIgnoreCase("USB"))
                            {
                                sender = sender + '\n';
                            }
                        }
                    }
                }

                if (GV.extensionType[i].equals("GSM-PRO-8AI"))
                {
                    int nrMax = 8;
                    for (int k=0;k<nrMax;k++)
                    {
                        // Each value comes from calculate_ai8 on the stored status of input k. A
                        // name is used only when it is non-null and non-empty, and the unit is
                        // appended in both branches.
                        double aiValue = ext_8ai.calculate_ai8(GV.ext_8ai_io_status[modulePos][k],k,modulePos);
                        if ((GV.ext_8ai_io_name[k][modulePos] != null) && (GV.ext_8ai_io_name[k][modulePos].length() > 0))
                        {

                            tempMessage = tempMessage + GV.ext_8ai_io_name[k][modulePos] + "=" + aiValue + " " + GV.ext_8ai_io_unit[k][modulePos] + "\r";
                            if (sender.equalsIgnoreCase("USB"))
                            {
                                sender = sender + '\n';
                            }
                        }
                        else
                        {
                            tempMessage = tempMessage + "AI" + (k+1) + "=" + aiValue + " " + GV.ext_8ai_io_unit[k][modulePos] + "\r";
                            if (sender.equalsIgnoreCase("USB"))
                            {
                                sender = sender + '\n';
                            }
                        }

                    }
                }
                
                if (GV.extensionType[i].equals("GSM-PRO-4AO"))
                {
                    int nrMax = 4;
                    for (int k=0;k<nrMax;k++)
                    {
                        // Divides the stored value by 100 and rounds half-up to one decimal by
                        // adding 0.05, scaling by 10 and truncating. Example: 1236 becomes 12.36,
                        // then 12.41, then 124, then 12.4; 1234 gives 12.3.
                        double aoValue = ((double)GV.ext_4ao_io_status[modulePos][k])/100;
                        aoValue = aoValue + 0.05;
                        int newValue = (int)(aoValue * 10); // Convert to int to truncate the float, and multiply to shift the decimal point
                        aoValue = ((double) newValue )/ 10;

                        if (GV.ext_4ao_io_name[k][modulePos] != null)
                        {
                            tempMessage = tempMessage + GV.ext_4ao_io_name[k][modulePos] + "=" + aoValue + " V" + "\r";
                            if (sender.equalsIgnoreCase("USB"))
                            {
                                sender = sender + '\n';
                            }
                        }
                        else
                        {
                            tempMessage = tempMessage + "AO" + (k+1) + "=" + aoValue + " V" + "\r";
                            if (sender.equalsIgnoreCase("USB"))
                            {
                                sender = sender + '\n';
                            }
                        }

                    }
                }


            }
            else
            {
                tempMessage = "Configured extension on address " + GV.extensionAddress[i] + " not responding" +"\r\n";
            }

            if(sendSMS == true)
            {
                sms_text = sender + "||" + tempMessage + "||" + "false" + "||";
                GV.sms_buffer.addElement(sms_text);//add sms to sms_buffer
                GV.sms_buffer_time = GV.sms_buffer_time_val;
            }

            allMessages = allMessages + tempMessage + "\r\n";
            tempMessage = "";
            sms_text = "";

        }

        allMessages = allMessages + "\r";
        return (allMessages);
    }


    /**
     * Returns the extension's index within its own type's arrays by matching the address among the
     * first nr_extensions_<type> entries, or -1. An unknown type leaves the count at 0, so -1 is
     * returned; with duplicate addresses, the first match wins.
     */
    public static int get_modulepos_by_modbus_address(int modbusAddress, String extensionType)
    {
        int modulePos = -1;
        int nr_extensions_to_check = 0;
        
        //get the number of configured extensions of this type
        if (extensionType.equals("GSM-PRO-4DO")){nr_extensions_to_check = GV.nr_extensions_4do;}
        if (extensionType.equals("GSM-PRO-10DI")){nr_extensions_to_check = GV.nr_extensions_10di;}
        if (extensionType.equals("GSM-PRO-8AI")){nr_extensions_to_check = GV.nr_extensions_8ai;}
        if (extensionType.equals("GSM-PRO-4AO")){nr_extensions_to_check = GV.nr_extensions_4ao;}

        for (int i=0;i<nr_extensions_to_check;i++)
        {
            if (extensionType.equals("GSM-PRO-4DO") && (GV.ext_4do_address[i] == modbusAddress))
            {
                modulePos = i;
                break;
            }
            if (extensionType.equals("GSM-PRO-10DI") && (GV.ext_10di_address[i] == modbusAddress))
            {
                modulePos = i;
                break;
            }
            if (extensionType.equals("GSM-PRO-8AI") && (GV.ext_8ai_address[i] == modbusAddress))
            {
                modulePos = i;
                break;
            }
            if (extensionType.equals("GSM-PRO-4AO") && (GV.ext_4ao_address[i] == modbusAddress))
            {
                modulePos = i;
                break;
            }
        }
        
        return (modulePos);
    }


    /**
     * Returns the index of the first entry with this address in the overall extension list, or -1.
     * This differs from the per-type position given by get_modulepos_by_modbus_address.
     */
    public static int get_extension_pos_by_modbus_address(int modbusAddress)
    {
        int intReturn = -1;
        for (int i=0;i<GV.nr_extensions;i++)
        {
            if (GV.extensionAddress[i] == modbusAddress)
            {
                intReturn = i;
                break;
            }
        }
        return intReturn;
    }


    /**
     * Splits on each separator and always keeps the remainder after the last one, even when empty:
     * "1||0||" gives "1", "0" and "". Text without the separator gives one element. If an
     * exception comes before the array is allocated, as with null text, it is logged and null is
     * returned.
     */
    private static String[] splitString(String text, String separator)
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
}
