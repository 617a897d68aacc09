/*
 * Handles GSM-PRO-4AO analog-output extension modules. write_external_ao queues a write request on
 * GV.modbus_buffer and returns a confirmation text. process_4ao_value converts a voltage string to
 * a register value, writes it over Modbus, reads all four outputs back into GV.ext_4ao_io_status,
 * and reports the change to the app and portal; ao4_status_string turns those readings back into
 * volts. Output n uses holding register 300 + n - 1.
 */
package modbus;

import app.Api;

import main.Diagnostics;
import main.GV;

import dratevel.TCP_portal;

public class ext_4ao {

    /**
     * Looks up the module position for the address; if no GSM-PRO-4AO matches it, nothing is
     * queued and an empty string is returned. Port 1 maps to register 300 and port 4 to register
     * 303.
     */
    public static String write_external_ao(int address, double value, int port_nr, int extension_nr) {
        String answer = "";
        int modulePosition = 0;
        int Modbus_register = 300 + (port_nr - 1);
        if ((modulePosition = Extensions.get_modulepos_by_modbus_address(address, "GSM-PRO-4AO")) >= 0) {
            GV.modbus_buffer.addElement("" + modulePosition + "||" + GV.extensionAddress[extension_nr] + "||" + port_nr + "||" + value + "||" + Modbus_register + "||" + "to_4ao||");
            GV.modbus_buffer_time = GV.modbus_buffer_time_val;
            answer = write_external_4ao_answer(port_nr, modulePosition, value);
        }
        return answer;
    }// end of write_external_ao

    /**
     * With no extension name, no output name, output 2 on address 7 and a value of 2.5, the text
     * is "AO2 on address 7\r set to: 2.5 V\r".
     */
    public static String write_external_4ao_answer(int aout_number, int modulePosition, double value) {
        String Display_message = "";
        String alarm_msg = "";
        int modbus_address = GV.ext_4ao_address[modulePosition];
        int extensionPosition = Extensions.get_extension_pos_by_modbus_address(modbus_address);
        alarm_msg = " set to: " + Double.toString(value) + " V";
        if (extensionPosition >= 0) {
            if (GV.extensionModuleName[extensionPosition] != null) {
                Display_message += "\r" + GV.extensionModuleName[extensionPosition] + "\r";
            }
        }
        if (GV.ext_4ao_io_name[aout_number - 1][modulePosition] != null) {
            Display_message += GV.ext_4ao_io_name[aout_number - 1][modulePosition] + " ";
        } else {
            Display_message += "AO" + aout_number + " on address " + modbus_address + "\r";
        }
        Display_message += alarm_msg + "\r";
        return Display_message;
    }//end of write_external_4ao_answer

    /**
     * extension_pos indexes GV.ext_4ao_address and GV.ext_4ao_io_status, and a parse or Modbus
     * failure is only logged.
     */
    public static void process_4ao_value(int extension_pos, int port_nr, String value) {
        int modbus_data = 0;
        try {
            double temp = Double.parseDouble(value);
            // Converts volts to register units of 0.01 V and drops any further digits: "2.5" gives
            // 250 and "3.337" gives 333. The 0.05 added before scaling by ten absorbs products
            // that fall just below a whole number in floating point, such as 28.9999... for 0.29,
            // so they still give 29.
            double temp1 = (temp * 100);
            temp = (int) ((temp1 + 0.05) * 10);
            temp1 = temp / 10;

            modbus_data = (int) temp1;
            Diagnostics.System_out_println("set external 4ao on address: " + GV.ext_4ao_address[extension_pos] + " AO" + port_nr + " to " + value + "");
            Modbus_protocol.preset_register(GV.ext_4ao_address[extension_pos], (300 + (port_nr - 1)), modbus_data);
            // After a short pause, reads back all four registers from 300, so the stored status
            // holds what the module reports for every output.
            Thread.sleep(50);
            GV.ext_4ao_io_status[extension_pos] = Modbus_protocol.read_mult_register(GV.ext_4ao_address[extension_pos], 300, 4);

            if (GV.useAPP.equalsIgnoreCase("true") && GV.mobileData.equalsIgnoreCase("True")) {
                Api.add_message_to_buffer("status", null);
            }

            if (GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")) {
                String message = "";
                String status_string = "";
                String AM = "";
                String event = "";
                message = write_external_4ao_answer(port_nr, extension_pos, (Double.parseDouble(value)));

                int extension_nr = Extensions.get_extension_pos_by_modbus_address(GV.ext_4ao_address[extension_pos]);
                // Portal records are queued in this order: change first, then event, then status.
                AM = "~~EXTIOCHANGE~~" + GV.imei + "~~||extao||" + port_nr + "||" + extension_nr + "||" + GV.ext_4ao_address[extension_pos] + "||" + value + "||~~";
                GV.tcp_buffer.addElement(AM);

                event = TCP_portal.event_to_json(message);
                AM = "~~INSERTEVENT~~" + GV.imei + "~~" + event + "~~alert~~";
                GV.tcp_buffer.addElement(AM);

                status_string = ao4_status_string(extension_pos);
                AM = "~~EXTIOSTAT~~" + GV.imei + "~~" + status_string + "~~" + GV.ext_4ao_address[extension_pos] + "~~";
                GV.tcp_buffer.addElement(AM);
                GV.tcp_buffer_time = GV.tcp_buffer_time_val;
            }

        } catch (Exception ex) {
            Diagnostics.System_out_println("Exception found in process_4ao_values: " + ex.toString() + "\r");
        }
    }

    /**
     * Turns the four stored register values back into volts with one decimal: 250 gives "2.5" and
     * 333 gives "3.3", producing text such as "2.5||3.3||...||" with a trailing separator. If an
     * exception occurs, the part built so far is returned.
     */
    public static String ao4_status_string(int extension_pos) {
        double temp = 0;
        double temp1 = 0;
        String status_string = "";
        try {
            for (int i = 0; i < 4; i++) {
                temp = GV.ext_4ao_io_status[extension_pos][i];
                temp /= 100;
                temp = (int) ((temp + 0.05) * 10);
                temp1 = temp / 10;
                status_string += "" + temp1;
                status_string += "||";
            }
        } catch (Exception ex) {
            Diagnostics.System_out_println("Exception found in process_4ao_values: " + ex.toString() + "\r");
        } finally {
            return status_string;
        }
    }//ao4_status_string
}
