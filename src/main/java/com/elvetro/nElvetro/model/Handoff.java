package com.elvetro.nElvetro.model;

import com.elvetro.nElvetro.app.Elvetro;

public class Handoff {

    public static final String STATUS_REQUESTED = "requested";
    public static final String STATUS_REJECTED = "rejected";

    public int id;
    public String status;

    public HandoffParticipant requester;//실제 handoff 보낸 사람
    public HandoffParticipant receiver;//실제 handoff receiver

    public boolean isReceiver() {
        User user = Elvetro.getApp().currentUser(); //현재 로그인한 유저 객체
        // True only when there is a receiver and its id equals the logged-in user's id.
        return receiver != null && receiver.id == user.getId();//각각의 객체를 구분하는 유일한 키인 id
    }
}
