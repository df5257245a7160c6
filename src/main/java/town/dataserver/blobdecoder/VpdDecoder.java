/*
 * Decodes VPD files into event lists. A format table maps each VPD field name to the name of its
 * decoding map. buildEventListFromFile walks the file as a sequence of length-prefixed records.
 * Each record's id and version select descriptors, an ElementResolver picks the matching
 * descriptor element, and the event is decoded and prepended to the list. Two specific id/version
 * pairs also hand the raw record, together with the same list, to a cartridge-memory decoder or a
 * dump decoder. Records that match no descriptor can be listed as unknown placeholders when an ACL
 * key allows it. The finished list is sorted before it is returned.
 */
package town.dataserver.blobdecoder;

import java.util.HashMap;
import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.DescriptorElement;
import town.dataserver.tools.AclKeyChecker;
import town.dataserver.tools.DataFormat;

public class VpdDecoder extends Decoder {

    /**
     * Package-private, so only code in this package can create a VPD decoder for a blob.
     */
    VpdDecoder(Blob inBlob) {
        super( inBlob );
    }

    /**
     * reset format map
     */
    @Override
    void resetFormatMap() {
        // The map is replaced rather than cleared, so a reset never keeps entries from an earlier
        // state; each key is a field name and each value names the map used to decode it.
        formatMap = new HashMap();

        // Version numbers are decoded as unsigned 16-bit values, the product id as a string.
        formatMap.put("version_major", "VPD_Decode_UINT16_Map" );
        formatMap.put("version_minor", "VPD_Decode_UINT16_Map" );
        formatMap.put("product_id", "VPD_Decode_String_Map" );

        formatMap.put("type_number", "VPD_Decode_String_Map" );
        formatMap.put("model_number", "VPD_Decode_String_Map");
        formatMap.put("hw_level","VPD_Decode_UINT32_Map");
        formatMap.put("ekm_r2_vend_id", "VPD_Decode_UINT8_Map");

        // Serial, part and EC fields of every listed component all share the string map.
        formatMap.put("mfg_name", "VPD_Decode_String_Map");
        formatMap.put("mfg_plant", "VPD_Decode_String_Map");
        formatMap.put("mfg_date", "VPD_Decode_String_Map");
        formatMap.put("can_sn", "VPD_Decode_String_Map");
        formatMap.put("can_pn", "VPD_Decode_String_Map");
        formatMap.put("can_ec", "VPD_Decode_String_Map");
        formatMap.put("card_sn", "VPD_Decode_String_Map");
        formatMap.put("card_pn", "VPD_Decode_String_Map");
        formatMap.put("card_ec", "VPD_Decode_String_Map");
        formatMap.put("deck_sn", "VPD_Decode_String_Map");
        formatMap.put("deck_pn", "VPD_Decode_String_Map");
        formatMap.put("deck_ec", "VPD_Decode_String_Map");
        formatMap.put("head_sn", "VPD_Decode_String_Map");
        formatMap.put("head_pn", "VPD_Decode_String_Map");
        formatMap.put("head_ec", "VPD_Decode_String_Map");
        formatMap.put("bezel_sn", "VPD_Decode_String_Map");
        formatMap.put("bezel_pn", "VPD_Decode_String_Map");
        formatMap.put("bezel_ec", "VPD_Decode_String_Map");
        formatMap.put("mca_sn", "VPD_Decode_String_Map");
        formatMap.put("mca_pn", "VPD_Decode_String_Map");
        formatMap.put("mca_ec", "VPD_Decode_String_Map");
        formatMap.put("drive_sn", "VPD_Decode_String_Map");
        formatMap.put("drive_pn", "VPD_Decode_String_Map");
        formatMap.put("drive_ec", "VPD_Decode_String_Map");

        formatMap.put("fru_pn", "VPD_Decode_String_Map");

        formatMap.put("current_language", "VPD_Decode_UINT8_Map");
        formatMap.put("sense_identifier", "VPD_Decode_UINT8_Map");
        formatMap.put("default_density", "VPD_Decode_UINT8_Map");
        // The three cart_forced_support fields share one dedicated map rather than a plain integer
        // decode.
        formatMap.put("cart_forced_support_l", "VPD_Decode_CART_FORCED_Map");
        formatMap.put("cart_forced_support_r", "VPD_Decode_CART_FORCED_Map");
        formatMap.put("cart_forced_support_w", "VPD_Decode_CART_FORCED_Map");

        formatMap.put("load_id", "VPD_Decode_UINT32_Map");

        formatMap.put("ru_name", "VPD_Decode_String_Map");

        formatMap.put("fc_port", "VPD_Decode_UINT8_Map");
        // Address-like values such as mfg_wwid and the wwnn and wwpn entries are shown as hex,
        // while the host interface settings are single unsigned bytes.
        formatMap.put("mfg_wwid", "VPD_Decode_HEX_Map");
        formatMap.put("wwn_algorithm", "VPD_Decode_UINT8_Map");

        formatMap.put("wwnn_0", "VPD_Decode_HEX_Map");
        formatMap.put("wwnn_1", "VPD_Decode_HEX_Map");
        formatMap.put("wwpn_0", "VPD_Decode_HEX_Map");
        formatMap.put("wwpn_1", "VPD_Decode_HEX_Map");
        formatMap.put("hif_alpa", "VPD_Decode_UINT8_Map");
        formatMap.put("hif_fc_speed", "VPD_Decode_UINT8_Map");
        formatMap.put("hif_fc_topo", "VPD_Decode_UINT8_Map");
        formatMap.put("hif_online", "VPD_Decode_UINT8_Map");
        formatMap.put("hif_attachment", "VPD_Decode_UINT8_Map");
        formatMap.put("hif_max_rate", "VPD_Decode_UINT8_Map");

        formatMap.put("lib_scsi_addr", "VPD_Decode_UINT8_Map");
        formatMap.put("lib_rs422_addr", "VPD_Decode_UINT8_Map");

        // lib_feature has its own map; the other library identification fields below are decoded
        // as strings.
        formatMap.put("lib_feature", "VPD_Decode_LIBRARY_FEATURE_Map");

        formatMap.put("lib_machine_type", "VPD_Decode_String_Map");
        formatMap.put("lib_model_num", "VPD_Decode_String_Map");
        formatMap.put("lib_ucode_level", "VPD_Decode_String_Map");
        formatMap.put("lib_manuf_plant", "VPD_Decode_String_Map");
        formatMap.put("lib_serial_num", "VPD_Decode_String_Map");

        formatMap.put("lib_drive_address", "VPD_Decode_UINT8_Map");
        formatMap.put("lib_fru_pn", "VPD_Decode_String_Map");

        formatMap.put("lib_port_behavior", "VPD_Decode_UINT8_Map");
        formatMap.put("lib_cfg_flags", "VPD_Decode_UINT8_Map");
        formatMap.put("lib_start_ste", "VPD_Decode_UINT16_Map");
        // lib_input_sn_1 is decoded as hex, unlike the string serial fields above.
        formatMap.put("lib_input_sn_1", "VPD_Decode_HEX_Map");


        formatMap.put("adi_mode_pg_parms_1", "VPD_Decode_UINT32_Map");
        formatMap.put("acf_mode", "VPD_Decode_UINT8_Map");
        formatMap.put("lib_mode", "VPD_Decode_UINT8_Map");
        formatMap.put("lib_info", "VPD_Decode_UINT8_Map");

        formatMap.put("oem_flag_s", "VPD_Decode_String_Map");
        formatMap.put("oem_vendor_id", "VPD_Decode_String_Map");
        formatMap.put("oem_product_id", "VPD_Decode_String_Map");


        // The seconds part of the time stamp uses a time map, while its nanoseconds part stays a
        // plain unsigned 32-bit number.
        formatMap.put("time_stamp_sec", "VPD_Decode_Time_Map");
        formatMap.put("time_stamp_nsec", "VPD_Decode_UINT32_Map");

        // The lifetime stamp uses the POH map instead of the time map.
        formatMap.put("time_stamp_life", "VPD_Decode_POH_Map");

        formatMap.put("power_on_count", "VPD_Decode_UINT32_Map");
        formatMap.put("vpd_update_count", "VPD_Decode_UINT32_Map");
        formatMap.put("timestamp_lib_sec", "VPD_Decode_UINT32_Map");
        formatMap.put("timestamp_lib_nsec", "VPD_Decode_UINT32_Map");
        // Behavior, fence, feature and machine status fields use MF maps; the remaining counters
        // and flags in this block are plain unsigned integers.
        formatMap.put("drive_behavior", "VPD_MF_DRIVE_BEHAVIOR_Map");
        formatMap.put("deck_type", "VPD_Decode_UINT8_Map");
        formatMap.put("ucode_update_flag", "VPD_Decode_UINT8_Map");
        formatMap.put("post_code_feature", "VPD_Decode_UINT8_Map");
        formatMap.put("panel_code_feature", "VPD_Decode_UINT8_Map");
        formatMap.put("fence_feature", "VPD_MF_FENCE_FEATURE_Map");
        formatMap.put("false_cut_tape_ct", "VPD_Decode_UINT32_Map");
        formatMap.put("eject_behavior", "VPD_Decode_UINT8_Map");
        formatMap.put("behavior_feature", "VPD_MF_BEHAVIOR_FEATURE_Map");
        formatMap.put("dqs_dly", "VPD_Decode_UINT8_Map");
        formatMap.put("pews", "VPD_Decode_UINT16_Map");
        formatMap.put("machine_status", "VPD_MF_MACHINE_STATUS_Map");
        formatMap.put("leop_method", "VPD_Decode_UINT8_Map");
        formatMap.put("skip_sync_policy", "VPD_Decode_UINT8_Map");

        // The mr_res entries each have a dedicated map, while offsets, friction and torque values
        // are signed 16-bit.
        formatMap.put("mr_res_dat_fwd_16", "VPD_Decode_MR_RES_DAT_FWD_Map");
        formatMap.put("mr_res_dat_rev_16", "VPD_Decode_MR_RES_DAT_REV_Map");
        formatMap.put("mr_res_srv_l", "VPD_Decode_MR_RES_SRV_L_Map");
        formatMap.put("mr_res_srv_r", "VPD_Decode_MR_RES_SRV_R_Map");
        formatMap.put("mr_res_srv_c", "VPD_Decode_MR_RES_SRV_C_Map");
        formatMap.put("inb_dac_ofset_sta", "VPD_Decode_SINT16_Map");
        formatMap.put("out_dac_ofset_sta", "VPD_Decode_SINT16_Map");
        formatMap.put("inb_dac_ofset_run", "VPD_Decode_SINT16_Map");
        formatMap.put("out_dac_ofset_run", "VPD_Decode_SINT16_Map");
        formatMap.put("inb_on_offset", "VPD_Decode_SINT16_Map");
        formatMap.put("out_on_offset", "VPD_Decode_SINT16_Map");
        formatMap.put("inb_motor_frict", "VPD_Decode_SINT16_Map");
        formatMap.put("out_motor_frict", "VPD_Decode_SINT16_Map");
        formatMap.put("inb_torque_kt", "VPD_Decode_SINT16_Map");
        formatMap.put("out_torque_kt", "VPD_Decode_SINT16_Map");
        formatMap.put("tape_length", "VPD_Decode_UINT16_Map");
        formatMap.put("actuator_dac_ofs", "VPD_Decode_SINT16_Map");
        formatMap.put("mtr_start_pos", "VPD_Decode_UINT32_Map");

        // Step offsets are signed, while their verified counterparts are unsigned 32-bit.
        formatMap.put("fwd_step_offset", "VPD_Decode_SINT16_Map");
        formatMap.put("bwd_step_offset", "VPD_Decode_SINT16_Map");
        formatMap.put("opp_fwd_step_offset", "VPD_Decode_SINT16_Map");
        formatMap.put("opp_bwd_step_offset", "VPD_Decode_SINT16_Map");
        formatMap.put("fwd_step_offset_verified", "VPD_Decode_UINT32_Map");
        formatMap.put("bwd_step_offset_verified", "VPD_Decode_UINT32_Map");

        // Skew offsets are signed, while the srv_skew_offset_val fields beside them are unsigned
        // 16-bit.
        formatMap.put("srv_t0_version", "VPD_Decode_UINT16_Map");
        formatMap.put("srv_skew_offset_fwd", "VPD_Decode_SINT16_Map");
        formatMap.put("srv_skew_offset_bwd", "VPD_Decode_SINT16_Map");
        formatMap.put("srv_skew_offset_val_fwd", "VPD_Decode_UINT16_Map");
        formatMap.put("srv_skew_offset_val_bwd", "VPD_Decode_UINT16_Map");

        formatMap.put("power_config", "VPD_Decode_UINT32_Map");
        formatMap.put("power_idle_c_timer", "VPD_Decode_UINT32_Map");
        formatMap.put("power_active_count", "VPD_Decode_UINT32_Map");
        formatMap.put("power_idle_c_count", "VPD_Decode_UINT32_Map");

        formatMap.put("lun1_inq_length", "VPD_Decode_UINT8_Map");

        formatMap.put("lun1_inq_flags", "VPD_Decode_UINT8_Map");

        formatMap.put("lun1_inq_data", "VPD_Decode_HEX_Map");

        // Raw data blocks are hex, each log area has its own map, and the index of a log's last
        // entry is one unsigned byte.
        formatMap.put("mode_page_data", "VPD_Decode_HEX_Map");
        formatMap.put("update_history_next", "VPD_Decode_UINT32_Map");
        formatMap.put("update_history_data", "VPD_Decode_Update_History_Map");
        formatMap.put("eng_log_data", "VPD_Decode_EngrLog_Map");
        formatMap.put("scsi_log_last", "VPD_Decode_UINT8_Map");
        formatMap.put("scsi_log_data", "VPD_Decode_SCSILog_Map");

        formatMap.put("tape_diag_log_last", "VPD_Decode_UINT8_Map");
        formatMap.put("tape_diag_log_data", "VPD_Decode_TapeDiag_Map");
        formatMap.put("sars_param", "VPD_Decode_Sars_Param_Map");
        formatMap.put("hardware_sars", "VPD_Decode_HEX_Map");
        formatMap.put("hsars_threshold", "VPD_Decode_UINT8_Map");
        formatMap.put("vsars_threshold", "VPD_Decode_UINT8_Map");

        // Library interface counters are all unsigned 32-bit.
        formatMap.put("lib_if_rx_messages", "VPD_Decode_UINT32_Map");
        formatMap.put("lib_if_tx_messages", "VPD_Decode_UINT32_Map");
        formatMap.put("lib_if_resets", "VPD_Decode_UINT32_Map");
        formatMap.put("lib_if_buffer", "VPD_Decode_UINT32_Map");
        formatMap.put("lib_if_sync", "VPD_Decode_UINT32_Map");
        formatMap.put("lib_if_framing", "VPD_Decode_UINT32_Map");
        formatMap.put("lib_if_protocol", "VPD_Decode_UINT32_Map");
        formatMap.put("lib_if_logical", "VPD_Decode_UINT32_Map");
        formatMap.put("lib_if_loader", "VPD_Decode_UINT32_Map");

        // Failure counts and the matching failure-event fields are all decoded as unsigned 32-bit
        // values.
        formatMap.put("mount_failures", "VPD_Decode_UINT32_Map");
        formatMap.put("unmount_failures", "VPD_Decode_UINT32_Map");
        formatMap.put("thread_failures", "VPD_Decode_UINT32_Map");
        formatMap.put("unthread_failures", "VPD_Decode_UINT32_Map");
        formatMap.put("pick_failures", "VPD_Decode_UINT32_Map");
        formatMap.put("clutch_failures", "VPD_Decode_UINT32_Map");
        formatMap.put("load_failures", "VPD_Decode_UINT32_Map");
        formatMap.put("unload_failures", "VPD_Decode_UINT32_Map");

        formatMap.put("mount_fail_event", "VPD_Decode_UINT32_Map");
        formatMap.put("unmount_fail_event", "VPD_Decode_UINT32_Map");
        formatMap.put("thread_fail_event", "VPD_Decode_UINT32_Map");
        formatMap.put("unthread_fail_event", "VPD_Decode_UINT32_Map");
        formatMap.put("pick_fail_event", "VPD_Decode_UINT32_Map");
        formatMap.put("clutch_fail_event", "VPD_Decode_UINT32_Map");
        formatMap.put("cm_read_fail_event", "VPD_Decode_UINT32_Map");
        formatMap.put("cm_write_fail_event", "VPD_Decode_UINT32_Map");

        // Crypto settings are small unsigned values, while keys and certificate digests are
        // decoded as hex.
        formatMap.put("key_management", "VPD_Decode_UINT8_Map");
        formatMap.put("bop_encryption", "VPD_Decode_UINT8_Map");
        formatMap.put("crypto_method", "VPD_Decode_UINT8_Map");
        formatMap.put("crypto_cert_idx", "VPD_Decode_UINT8_Map");
        formatMap.put("security_mode", "VPD_Decode_UINT8_Map");
        formatMap.put("crypto_config", "VPD_Decode_UINT16_Map");
        formatMap.put("crypto_eak", "VPD_Decode_HEX_Map");
        formatMap.put("crypto_dak", "VPD_Decode_HEX_Map");
        formatMap.put("crypto_cert_sha1", "VPD_Decode_HEX_Map");

        formatMap.put("crypto_cert_sha2", "VPD_Decode_HEX_Map");
        formatMap.put("crypto_cert_ec", "VPD_Decode_HEX_Map");

        // These two keys start with an underscore and must be spelled that way to match.
        formatMap.put("_crypto_module_name", "VPD_Decode_UINT32_Map");
        formatMap.put("_crypto_write_count", "VPD_Decode_UINT32_Map");

        // IP addresses are decoded as raw hex, while the MAC address has a dedicated map.
        formatMap.put("drive_ip_address", "VPD_Decode_HEX_Map");
        formatMap.put("ekm_ip_address", "VPD_Decode_HEX_Map");
        formatMap.put("lib_ip_address", "VPD_Decode_HEX_Map");

        formatMap.put("mac_address", "VPD_Decode_MAC_ADDRESS_Map");

        formatMap.put("eth_flags", "VPD_ETH_FLAGS_Map");

        // Password, SARS track and channel calibration data each use a dedicated map.
        formatMap.put("user_password_data", "VPD_Decode_User_Password_Map");
        formatMap.put("sars_jr_trkinfo", "VPD_Decode_SARS_JR_INFO_Map");
        formatMap.put("sars_jr_stat", "VPD_Decode_SARS_JR_STAT_Map");
        formatMap.put("chn_cal_data", "VPD_Decode_CHN_CAL_DATA_Map");
    }

    /**
     * builds the list of eventelements from a file
     *
     * @param fileBuffer the content of the vpd file as a byte array
     * @return a list of event elements
     */
    @Override
    LinkedList buildEventListFromFile(byte[] fileBuffer) {
        // Events are added with addFirst, so until sortEventList runs the list is in reverse file
        // order.
        LinkedList eventList = new LinkedList();
        // The offset only advances inside the copy loop, by exactly one record length each time.
        int offset = 0;

        while (offset < fileBuffer.length) {
            // The size counts the record's own 4-byte size field, because the copy starts at
            // offset and the id is read at index 4 of the copy.
            int eventSize = DataFormat.getValueAsInt(fileBuffer, offset);

            // A size of zero or less would not advance the offset and would loop forever, so
            // parsing stops there.
            if (eventSize <= 0) {
                break;
            }

            // A truncated last record ends parsing. For example, with a 100-byte buffer, offset 90
            // and size 16, 90+16=106 is greater than 100, so the remaining 10 bytes are ignored.
            if( offset + eventSize > fileBuffer.length)
                break;

            // The copy holds the whole record, header included, and moves the offset to the start
            // of the next record.
            byte[] event = new byte[eventSize];

            try {
                for (int i = 0; i < event.length; i++) {
                    event[i] = fileBuffer[offset++];
                }
            } catch (Exception e) {
            }

            // Record layout: bytes 0 to 3 hold the size, 4 to 7 the id and 8 to 11 the version, so
            // index ends at 12, where the payload given to storeEvent starts.
            int index = 4;
            int eventId = DataFormat.getValueAsInt(event, index);
            index += 4;
            int eventVersion = DataFormat.getValueAsInt(event, index);
            index += 4;

            DescriptorElement dElem = null;
            // undecodable events are only listed when ACL key 111 is present
            boolean reportUnknown = false;
            // Records that cannot be resolved get a placeholder only when ACL key 111 is in the
            // blob's key list.
            if (AclKeyChecker.contains(111, blob.ACLKeyList)) {
                reportUnknown = true;
            }

            LinkedList descriptors = null;

            try {
                // Cartridge memory records are first given to a sub-decoder that receives the
                // shared list, the whole record and offset 57. Any exception is swallowed, and the
                // record still goes through the normal descriptor path below.
                if (eventId == 0x03000029 && eventVersion == 0x00000001) {
                    CartridgeMemoryDecoder cdc = new CartridgeMemoryDecoder(blob);
                    cdc.buildSubListFromCartrigdeMemory(eventList, event, 57);
                }
            } catch (Exception e) {
            }

            // The result is used without a null check, so findAllDescriptors must return a list,
            // possibly an empty one.
            descriptors = findAllDescriptors(eventId, eventVersion);

            if (!descriptors.isEmpty()) {
                Event e = null;
                // Any exception while building, resolving or decoding is swallowed. If it happens
                // before reportUnknown is cleared, the record may still be listed as unknown.
                try {
                    e = new Event(this, blob.storeRawValues);
                    e.storeEvent(event, index);
                    // The tree index is the list size before this event is added, so it counts the
                    // entries already collected, including sub-decoder output.
                    e.setEventTreeIndex(eventList.size());
                    ElementResolver resolver;

                    // Both branches build the resolver from the model descriptor list, the
                    // candidate descriptors, the events collected so far and the ACL keys, and
                    // differ only in how they fetch the model list.
                    if (descriptors.size() > 1) {
                        LinkedList sl = descriptor.getModelDescriptorList();
                        resolver = new ElementResolver(eventList, sl, descriptors, blob.ACLKeyList);
                        dElem = resolver.resolveElement(e);
                    } else if (descriptors.size() > 0) {
                        resolver = new ElementResolver(eventList, descriptor.getModelDescriptorList(), descriptors, blob.ACLKeyList);
                        dElem = resolver.resolveElement(e);
                    }

                    // Only an event that resolved to a descriptor element is decoded and kept;
                    // keeping it also suppresses the unknown placeholder.
                    if (dElem != null && e != null) {
                        e.setDescElement(dElem);
                        decodeEvent(e);
                        eventList.addFirst(e);
                        reportUnknown = false;

                        if (eventId == 0x03001300 && eventVersion == 0x00000001) {
                            // The dump check byte sits 0x10 bytes past the length-prefixed block
                            // that starts at index 12. For example, if the int at offset 12 is
                            // 100, idx is 12+100+16=128. If that byte is 3, frames are decoded
                            // from offset 128-0x23=93. An idx past the record end throws, and the
                            // outer catch absorbs it after the event is already listed.
                            int idx = index + DataFormat.getValueAsInt(event, index) + 0x10;
                            if (event[idx] == 3) {
                                DumpDecoder dd = DumpDecoder.getDumpDecoderVersionFromVpdData(blob, event);
                                if (dd != null) {
                                    dd.decodeFrameList(eventList, event, idx - 0x23);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            // The placeholder carries no decoded data, only a name that shows the id, version and
            // size in hex.
            if (reportUnknown) {
                Event e = new Event(this, blob.storeRawValues);
                e.setEventName(">>> unknown event <<< " + "ID : " + Integer.toHexString(eventId) + " ver. : " + Integer.toHexString(eventVersion) + " size:" + eventSize);
                e.setEventTreeIndex(eventList.size());
                eventList.addFirst(e);
            }
        }

        // The returned order is whatever sortEventList makes of the prepended list, so callers
        // should not rely on file order.
        sortEventList(eventList);
        return eventList;
    }
}
