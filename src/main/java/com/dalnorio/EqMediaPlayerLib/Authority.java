package com.dalnorio.EqMediaPlayerLib;

// Uses the app's own authority when its Authority class is present, else the library default
public class Authority{
    public static final String CONTENT_AUTHORITY = initAuthority();

    /**
     * Runs once when the class loads. Each caught reflection failure leaves the library's own
     * authority.
     */
    private static String initAuthority(){
        String auth = "com.dalnorio.EqMediaPlayerLib";
        try {
            Class<?> cls = Authority.class.getClassLoader().loadClass("com.dalnorio.EqMediaPlayer.Authority");
            auth = cls.getDeclaredField("CONTENT_AUTHORITY").get(null).toString();
        } catch (ClassNotFoundException cnfe) {
        }catch(NoSuchFieldException nsfe){
        }catch(IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        return auth;
    }
}
