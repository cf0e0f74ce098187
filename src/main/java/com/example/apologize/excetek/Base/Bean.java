/*
 * Holds one entry that has an id and a parent id (GetID, GetPID) and reduces its raw text fields
 * to a display name and yes/no flags for picture, film and content, choosing the Chinese or
 * English field by Common.UseChinese, which must be set before construction.
 */
package com.example.apologize.excetek.Base;

public class Bean {
    String id, pid, name;
    boolean pic, film, con, code;

    public Bean(String _id, String _pid, String _code, String _name, String _name_en, String _pic, String _pic_en, String _film, String _con, String _con_en) {
        id = _id;
        pid = _pid;
        // Literal "null" text in a name becomes a space.
        String nameZh= _name.replace("null"," ");
        String nameEn= _name_en.replace("null"," ");
        name = Common.UseChinese ? nameZh : nameEn;
        boolean hasZh= _pic.length() > 0;
        boolean hasEn=_pic_en.length() > 0;
        pic = Common.UseChinese ? hasZh:hasEn;
        film = _film.length() > 0;
        hasZh= _con.length() > 0;
        hasEn=_con_en.length() > 0;
        con = Common.UseChinese ? hasZh : hasEn;
        // A blank or "000" code means none; otherwise, for example, code 12 with name Pump gives
        // the name 12-Pump.
        if (_code.trim().length() == 0 || _code.trim().equals("000"))
            code = false;
        else {
            code = true;
            name = _code + "-" + name;
        }
    }

    public String GetPID() {
        return pid;
    }

    public String GetID() {
        return id;
    }
}
