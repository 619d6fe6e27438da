/*
 * Mutable data holder for one school's link tree: the school's id, name and flags, its classes as
 * ClassLinkInfo entries, and its teachers as LinkUserInfo entries, with each class holding its own
 * LinkUserInfo list. It has no logic: each getter returns the stored field as is, so list fields
 * stay null until their setter runs, and a list passed in or read out is the same object the
 * holder keeps.
 */
package com.lanratra.android.common.persist;

import java.util.List;

public class SchoolLinkList {

    private long schoolid;

    private String schoolname;

    /**
     * Until set, both booleans are false and schoolid is 0.
     */
    private boolean isOpen;

    private boolean studentmng;//是否显示班级学生管理


    private List<ClassLinkInfo> classlist;

    private List<LinkUserInfo> teacherlist;

    public long getSchoolid() {
        return schoolid;
    }

    public void setSchoolid(long schoolid) {
        this.schoolid = schoolid;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public void setSchoolname(String schoolname) {
        this.schoolname = schoolname;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public List<ClassLinkInfo> getClasslist() {
        return classlist;
    }

    public void setClasslist(List<ClassLinkInfo> classlist) {
        this.classlist = classlist;
    }

    public List<LinkUserInfo> getTeacherlist() {
        return teacherlist;
    }

    public void setTeacherlist(List<LinkUserInfo> teacherlist) {
        this.teacherlist = teacherlist;
    }

    public boolean isStudentmng() {
        return studentmng;
    }

    public void setStudentmng(boolean studentmng) {
        this.studentmng = studentmng;
    }

    /**
     * As a static nested class it needs no SchoolLinkList instance and can be created on its own;
     * isOpen and isTeacher start false and linklist null until set.
     */
    public static class ClassLinkInfo {

        private long classid;

        private String classname;

        private boolean isOpen;

        private boolean isTeacher;


        private List<LinkUserInfo> linklist;

        public long getClassid() {
            return classid;
        }

        public void setClassid(long classid) {
            this.classid = classid;
        }

        public String getClassname() {
            return classname;
        }

        public void setClassname(String classname) {
            this.classname = classname;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public void setOpen(boolean open) {
            isOpen = open;
        }

        public boolean isTeacher() {
            return isTeacher;
        }

        public void setTeacher(boolean teacher) {
            isTeacher = teacher;
        }

        public List<LinkUserInfo> getLinklist() {
            return linklist;
        }

        public void setLinklist(List<LinkUserInfo> linklist) {
            this.linklist = linklist;
        }
    }
}
