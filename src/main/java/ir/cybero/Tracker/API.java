package ir.cybero.Tracker;

import e6.b_2;

import g6.c_2;
import g6.e_2;
import g6.f_2;
import g6.i_2;
import g6.l_2;
import g6.o_2;
import g6.q_2;
import g6.s_2;

import ir.cybero.Tracker.Models.APIModel;

import t5.b0_2;
import t5.g0_2;

/**
 * The Authorization argument is sent exactly as given; no scheme prefix is added here.
 */
public interface API {
    @e_2
    @o_2("user/login")
    b_2<APIModel> login(@c_2("mobile") String mobile);

    @e_2
    @o_2("user/verify")
    b_2<APIModel> verify(@c_2("code_id") String code_id, @c_2("code") String code);

    @e_2
    @o_2("user/fcm_token")
    b_2<APIModel> updateFCMToken(@i_2("Authorization") String Authorization, @c_2("fcm_token") String FCMToken);

    @e_2
    @o_2("user/logout")
    b_2<APIModel> logout(@i_2("Authorization") String Authorization, @c_2("token") String token);

    /**
     * The trailing slash is part of this path.
     */
    @f_2("user/login_check/")
    b_2<APIModel> loginCheck(@i_2("Authorization") String Authorization);

    @f_2("user/message")
    b_2<APIModel> getMessages(@i_2("Authorization") String Authorization);

    @f_2("mission/list/{imei}/all")
    b_2<APIModel> getMissions(@i_2("Authorization") String Authorization, @s_2("imei") String imei);

    @f_2("mission/{imei}/{mission_id}")
    b_2<APIModel> getMissionInfo(@i_2("Authorization") String Authorization, @s_2("imei") String imei, @s_2("mission_id") String mission_id);

    /**
     * This is the only mission call without an Authorization header.
     */
    @f_2("mission/{imei}")
    b_2<APIModel> checkMission(@s_2("imei") String imei);

    /**
     * mission_id is an int for start and reach but a String for info and end.
     */
    @e_2
    @o_2("mission/start/{imei}/{mission_id}")
    b_2<APIModel> startMission(@i_2("Authorization") String Authorization, @s_2("imei") String imei, @s_2("mission_id") int mission_id, @c_2("lat") double lat, @c_2("lng") double lng);

    @e_2
    @o_2("mission/reach/{imei}/{mission_id}")
    b_2<APIModel> reachMission(@i_2("Authorization") String Authorization, @s_2("imei") String imei, @s_2("mission_id") int mission_id, @c_2("lat") double lat, @c_2("lng") double lng);

    /**
     * Each field goes as a separate part; the picture part is passed without a name argument.
     */
    @l_2
    @o_2("mission/end/{imei}/{mission_id}")
    b_2<APIModel> endMission(@i_2("Authorization") String Authorization, @s_2("imei") String imei, @s_2("mission_id") String mission_id, @q_2("lat") g0_2 lat, @q_2("lng") g0_2 lng, @q_2("delivered_by") g0_2 delivered_by, @q_2("delivered_national_code") g0_2 delivered_national_code, @q_2("delivered_mobile") g0_2 delivered_mobile, @q_2 b0_2.b_2 pic);

}
