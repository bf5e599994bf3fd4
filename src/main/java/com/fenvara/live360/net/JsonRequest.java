package com.fenvara.live360.net;

import b.c.b.a.a_2;
import b.c.b.a.b_2;

import c.p;
import c.q;

public class JsonRequest extends b_2 {

    private static final p JSON = p.a("application/json; charset=utf-8");

    private q client = new q();

    public JsonRequest(){

    }

    public void execute(final a_2<Object, Exception> callback){

    }
}
