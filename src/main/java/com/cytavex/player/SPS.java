package com.cytavex.player;

import java.io.ByteArrayOutputStream;

/**
 * H.264 sequence parameter set (ITU-T H.264 7.3.2.1), read from a NAL unit whose header byte comes
 * first, and written back as one. The syntax is described once in sync(), which reads or writes.
 */
class SPS {
	/** HRD parameters (E.1.2). */
	static class HRD {
		int cpb_cnt_minus1, bit_rate_scale, cpb_size_scale;
		int[] bit_rate_value_minus1, cpb_size_value_minus1;
		boolean[] cbr_flag;
		int initial_cpb_removal_delay_length_minus1, cpb_removal_delay_length_minus1, dpb_output_delay_length_minus1, time_offset_length;
	}

	/** Bitstream restriction part of the VUI. */
	static class BitstreamRestriction {
		boolean motion_vectors_over_pic_boundaries_flag;
		int max_bytes_per_pic_denom, max_bits_per_mb_denom, log2_max_mv_length_horizontal, log2_max_mv_length_vertical;
		int num_reorder_frames, max_dec_frame_buffering;
	}

	/** VUI parameters (E.1.1). */
	static class VUIParameters {
		boolean aspect_ratio_info_present_flag;
		int aspect_ratio_idc, sar_width, sar_height;
		boolean overscan_info_present_flag, overscan_appropriate_flag;
		boolean video_signal_type_present_flag, video_full_range_flag, colour_description_present_flag;
		int video_format, colour_primaries, transfer_characteristics, matrix_coefficients;
		boolean chroma_loc_info_present_flag;
		int chroma_sample_loc_type_top_field, chroma_sample_loc_type_bottom_field;
		boolean timing_info_present_flag, fixed_frame_rate_flag;
		int num_units_in_tick, time_scale;
		HRD nalHRDParams, vclHRDParams;
		boolean low_delay_hrd_flag, pic_struct_present_flag;
		BitstreamRestriction bitstreamRestriction;
	}

	/**
	 * Header byte written first. On load it becomes the byte read. chroma_format_idc stays 1 for
	 * profiles that do not carry it.
	 */
	int nal_header = 0x67, profile_idc, constraint_flags, level_idc, seq_parameter_set_id;
	int chroma_format_idc = 1, bit_depth_luma_minus8, bit_depth_chroma_minus8;
	boolean separate_colour_plane_flag, qpprime_y_zero_transform_bypass_flag;
	/** Delta scales of each scaling list, null when absent; the whole array is null without matrix. */
	int[][] scalingLists;
	int log2_max_frame_num_minus4, pic_order_cnt_type, log2_max_pic_order_cnt_lsb_minus4;
	boolean delta_pic_order_always_zero_flag;
	int offset_for_non_ref_pic, offset_for_top_to_bottom_field;
	/**
	 * Empty by default, so a write with pic_order_cnt_type 1 and no offsets writes a count of 0.
	 */
	int[] offset_for_ref_frame = new int[0];
	int num_ref_frames, pic_width_in_mbs_minus1, pic_height_in_map_units_minus1;
	boolean gaps_in_frame_num_value_allowed_flag, frame_mbs_only_flag, mb_adaptive_frame_field_flag, direct_8x8_inference_flag, frame_cropping_flag;
	/**
	 * Always four entries, in syntax order: left, right, top, bottom.
	 */
	int[] frame_crop_offsets = new int[4];
	VUIParameters vuiParams;

	/**
	 * Reading uses in and pos (a bit position); writing uses out, acc and nbits. One object cannot
	 * read and write at once.
	 */
	private boolean writing;
	private byte[] in;
	private int pos;
	private ByteArrayOutputStream out;
	private int acc, nbits;

	/** Parses the NAL unit; throws on a truncated or malformed unit. */
	void load(byte[] buf, int off, int len) {
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		// Drops emulation prevention: a 3 after two zero bytes is skipped and the zero count
		// restarts. E.g. 00 00 03 01 becomes 00 00 01.
		for (int i = off, zeros = 0; i < off + len; i++) {
			int b = buf[i] & 0xff;
			if (zeros >= 2 && b == 3) {
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			rbsp.write(b);
		}
		in = rbsp.toByteArray();
		pos = 0;
		writing = false;
		// Reading past the end of the payload throws ArrayIndexOutOfBoundsException from u. Bits
		// after the VUI are not checked.
		sync();
	}

	/** The NAL unit (header, payload, trailing bits, emulation prevention) of the current values. */
	byte[] write() {
		// State is reset, so write may be called any number of times.
		writing = true;
		out = new ByteArrayOutputStream();
		acc = nbits = 0;
		sync();
		// rbsp_stop_one_bit, then zero bits up to the next byte boundary.
		u(1, 1);
		while (nbits != 0)
			u(1, 0);
		byte[] rbsp = out.toByteArray();
		ByteArrayOutputStream nal = new ByteArrayOutputStream();
		// Inserts a 3 before any byte 0 to 3 that follows two zeros. E.g. 00 00 01 becomes 00 00
		// 03 01.
		for (int i = 0, zeros = 0; i < rbsp.length; i++) {
			int b = rbsp[i] & 0xff;
			if (zeros >= 2 && b <= 3) {
				nal.write(3);
				zeros = 0;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			nal.write(b);
		}
		return nal.toByteArray();
	}

	/**
	 * Each call returns the value read, or when writing the value passed. Calls must keep the
	 * standard's syntax order, since this one path does both.
	 */
	private void sync() {
		nal_header = u(8, nal_header);
		profile_idc = u(8, profile_idc);
		constraint_flags = u(8, constraint_flags);
		level_idc = u(8, level_idc);
		seq_parameter_set_id = ue(seq_parameter_set_id);
		switch (profile_idc) {
			// Only these profiles carry chroma format, bit depths and scaling matrices. For
			// others, load leaves those fields as they were.
			case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128: case 138: case 139: case 134: case 135:
				chroma_format_idc = ue(chroma_format_idc);
				if (chroma_format_idc == 3)
					separate_colour_plane_flag = f(separate_colour_plane_flag);
				bit_depth_luma_minus8 = ue(bit_depth_luma_minus8);
				bit_depth_chroma_minus8 = ue(bit_depth_chroma_minus8);
				qpprime_y_zero_transform_bypass_flag = f(qpprime_y_zero_transform_bypass_flag);
				// When writing, presence is whether the array exists; when reading, a new array is
				// made. There are 8 lists, or 12 for chroma_format_idc 3. Lists 0-5 have 16
				// entries and the rest 64.
				if (f(scalingLists != null)) {
					if (!writing)
						scalingLists = new int[chroma_format_idc != 3 ? 8 : 12][];
					for (int i = 0; i < scalingLists.length; i++)
						if (f(scalingLists[i] != null))
							scalingLists[i] = scalingList(i < 6 ? 16 : 64, scalingLists[i]);
				}
				break;
			default:
				break;
		}
		log2_max_frame_num_minus4 = ue(log2_max_frame_num_minus4);
		pic_order_cnt_type = ue(pic_order_cnt_type);
		if (pic_order_cnt_type == 0)
			log2_max_pic_order_cnt_lsb_minus4 = ue(log2_max_pic_order_cnt_lsb_minus4);
		else if (pic_order_cnt_type == 1) {
			delta_pic_order_always_zero_flag = f(delta_pic_order_always_zero_flag);
			offset_for_non_ref_pic = se(offset_for_non_ref_pic);
			offset_for_top_to_bottom_field = se(offset_for_top_to_bottom_field);
			// When writing, the count is the array length; when reading, a new array of the count
			// read replaces it.
			int n = ue(offset_for_ref_frame.length);
			if (!writing)
				offset_for_ref_frame = new int[n];
			for (int i = 0; i < n; i++)
				offset_for_ref_frame[i] = se(offset_for_ref_frame[i]);
		}
		num_ref_frames = ue(num_ref_frames);
		gaps_in_frame_num_value_allowed_flag = f(gaps_in_frame_num_value_allowed_flag);
		pic_width_in_mbs_minus1 = ue(pic_width_in_mbs_minus1);
		pic_height_in_map_units_minus1 = ue(pic_height_in_map_units_minus1);
		frame_mbs_only_flag = f(frame_mbs_only_flag);
		if (!frame_mbs_only_flag)
			mb_adaptive_frame_field_flag = f(mb_adaptive_frame_field_flag);
		direct_8x8_inference_flag = f(direct_8x8_inference_flag);
		frame_cropping_flag = f(frame_cropping_flag);
		// Without the flag, load keeps the previous offsets.
		if (frame_cropping_flag)
			for (int i = 0; i < 4; i++)
				frame_crop_offsets[i] = ue(frame_crop_offsets[i]);
		if (f(vuiParams != null)) {
			if (!writing)
				vuiParams = new VUIParameters();
			vui(vuiParams);
		}
	}

	private void vui(VUIParameters v) {
		v.aspect_ratio_info_present_flag = f(v.aspect_ratio_info_present_flag);
		if (v.aspect_ratio_info_present_flag) {
			v.aspect_ratio_idc = u(8, v.aspect_ratio_idc);
			if (v.aspect_ratio_idc == 255) {
				v.sar_width = u(16, v.sar_width);
				v.sar_height = u(16, v.sar_height);
			}
		}
		v.overscan_info_present_flag = f(v.overscan_info_present_flag);
		if (v.overscan_info_present_flag)
			v.overscan_appropriate_flag = f(v.overscan_appropriate_flag);
		v.video_signal_type_present_flag = f(v.video_signal_type_present_flag);
		if (v.video_signal_type_present_flag) {
			v.video_format = u(3, v.video_format);
			v.video_full_range_flag = f(v.video_full_range_flag);
			v.colour_description_present_flag = f(v.colour_description_present_flag);
			if (v.colour_description_present_flag) {
				v.colour_primaries = u(8, v.colour_primaries);
				v.transfer_characteristics = u(8, v.transfer_characteristics);
				v.matrix_coefficients = u(8, v.matrix_coefficients);
			}
		}
		v.chroma_loc_info_present_flag = f(v.chroma_loc_info_present_flag);
		if (v.chroma_loc_info_present_flag) {
			v.chroma_sample_loc_type_top_field = ue(v.chroma_sample_loc_type_top_field);
			v.chroma_sample_loc_type_bottom_field = ue(v.chroma_sample_loc_type_bottom_field);
		}
		v.timing_info_present_flag = f(v.timing_info_present_flag);
		if (v.timing_info_present_flag) {
			v.num_units_in_tick = u(32, v.num_units_in_tick);
			v.time_scale = u(32, v.time_scale);
			v.fixed_frame_rate_flag = f(v.fixed_frame_rate_flag);
		}
		// When reading, an absent HRD sets the field to null, so no earlier one survives a load.
		v.nalHRDParams = f(v.nalHRDParams != null) ? hrd(v.nalHRDParams) : null;
		v.vclHRDParams = f(v.vclHRDParams != null) ? hrd(v.vclHRDParams) : null;
		// low_delay_hrd_flag is present only when at least one HRD is.
		if (v.nalHRDParams != null || v.vclHRDParams != null)
			v.low_delay_hrd_flag = f(v.low_delay_hrd_flag);
		v.pic_struct_present_flag = f(v.pic_struct_present_flag);
		if (f(v.bitstreamRestriction != null)) {
			// Reading replaces any earlier object; writing writes the one present.
			BitstreamRestriction b = writing ? v.bitstreamRestriction : (v.bitstreamRestriction = new BitstreamRestriction());
			b.motion_vectors_over_pic_boundaries_flag = f(b.motion_vectors_over_pic_boundaries_flag);
			b.max_bytes_per_pic_denom = ue(b.max_bytes_per_pic_denom);
			b.max_bits_per_mb_denom = ue(b.max_bits_per_mb_denom);
			b.log2_max_mv_length_horizontal = ue(b.log2_max_mv_length_horizontal);
			b.log2_max_mv_length_vertical = ue(b.log2_max_mv_length_vertical);
			b.num_reorder_frames = ue(b.num_reorder_frames);
			b.max_dec_frame_buffering = ue(b.max_dec_frame_buffering);
		}
	}

	/**
	 * When reading, the argument is ignored and a new HRD is built. When writing, the arrays need
	 * at least cpb_cnt_minus1 + 1 entries.
	 */
	private HRD hrd(HRD h) {
		if (!writing)
			h = new HRD();
		h.cpb_cnt_minus1 = ue(h.cpb_cnt_minus1);
		h.bit_rate_scale = u(4, h.bit_rate_scale);
		h.cpb_size_scale = u(4, h.cpb_size_scale);
		if (!writing) {
			h.bit_rate_value_minus1 = new int[h.cpb_cnt_minus1 + 1];
			h.cpb_size_value_minus1 = new int[h.cpb_cnt_minus1 + 1];
			h.cbr_flag = new boolean[h.cpb_cnt_minus1 + 1];
		}
		for (int i = 0; i <= h.cpb_cnt_minus1; i++) {
			h.bit_rate_value_minus1[i] = ue(h.bit_rate_value_minus1[i]);
			h.cpb_size_value_minus1[i] = ue(h.cpb_size_value_minus1[i]);
			h.cbr_flag[i] = f(h.cbr_flag[i]);
		}
		h.initial_cpb_removal_delay_length_minus1 = u(5, h.initial_cpb_removal_delay_length_minus1);
		h.cpb_removal_delay_length_minus1 = u(5, h.cpb_removal_delay_length_minus1);
		h.dpb_output_delay_length_minus1 = u(5, h.dpb_output_delay_length_minus1);
		h.time_offset_length = u(5, h.time_offset_length);
		return h;
	}

	/** Delta scales up to the one that makes the next scale 0 (7.3.2.1.1.1). */
	private int[] scalingList(int size, int[] deltas) {
		int[] d = writing ? deltas : new int[size];
		// The loop ends after the delta that brings the next scale to 0, and later entries stay 0.
		// E.g. last 8 and delta -8 gives next 0 and stops. Writing stops at the same entry, so
		// entries after it are never written.
		for (int j = 0, last = 8, next = 8; j < size && next != 0; j++) {
			d[j] = se(d[j]);
			next = (last + d[j] + 256) % 256;
			if (next != 0)
				last = next;
		}
		return d;
	}

	/**
	 * n bits, most significant first. Only the low n bits of v are written. A 32-bit value of 2^31
	 * or more reads back as a negative int.
	 */
	private int u(int n, int v) {
		if (writing) {
			for (int i = n - 1; i >= 0; i--) {
				// acc holds fewer than 8 pending bits; a full byte is flushed at once.
				acc = (acc << 1) | ((v >>> i) & 1);
				if (++nbits == 8) {
					out.write(acc);
					acc = nbits = 0;
				}
			}
			return v;
		}
		int r = 0;
		for (int i = 0; i < n; i++, pos++)
			r = (r << 1) | ((in[pos >> 3] >> (7 - (pos & 7))) & 1);
		return r;
	}

	private boolean f(boolean v) {
		return u(1, v ? 1 : 0) != 0;
	}

	/**
	 * Exp-Golomb: v + 1 in binary after len - 1 zero bits. E.g. 3 is written 00100, and reading
	 * counts 2 zeros, then 3 + 00 = 3. For 0, u(0, 0) writes nothing and the code is the single
	 * bit 1.
	 */
	private int ue(int v) {
		if (writing) {
			int len = 32 - Integer.numberOfLeadingZeros(v + 1);
			u(len - 1, 0);
			return u(len, v + 1) - 1;
		}
		int zeros = 0;
		while (u(1, 0) == 0)
			zeros++;
		return (1 << zeros) - 1 + u(zeros, 0);
	}

	private int se(int v) {
		if (writing) {
			// Positive v maps to 2v - 1 and the rest to -2v. E.g. 3 becomes 5 and -2 becomes 4.
			ue(v <= 0 ? -2 * v : 2 * v - 1);
			return v;
		}
		int k = ue(0);
		// Odd codes are positive: 5 gives 3 and 4 gives -2.
		return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
	}
}
