package com.seltavex.app;

/** Constantes de recursos que en un build real genera aapt automáticamente. */
public final class R {
    public static final class layout   { public static final int activity_main = 0x7f040000; }
    public static final class drawable {
        public static final int aviso       = 0x7f020000;
        public static final int boton_claro = 0x7f020001;
        public static final int etiqueta    = 0x7f020004;
        public static final int campo       = 0x7f020002;
        public static final int punto_verde = 0x7f02000d;
        public static final int punto_rojo  = 0x7f02000c;
        public static final int punto_amarillo = 0x7f02000b;
        public static final int circulo     = 0x7f020003;
        public static final int linea       = 0x7f02000a;
        public static final int ic_lock     = 0x7f020009;
        public static final int ic_flecha     = 0x7f020008;
        public static final int ic_actualizar = 0x7f020007;
        public static final int fondo       = 0x7f020005;
        public static final int fondo_vidrio = 0x7f020006;
        public static final int vidrio      = 0x7f02000e;
    }
    public static final class mipmap   { public static final int ic_launcher = 0x7f030000; }
    public static final class color    { public static final int fondo = 0x7f050000; }
    public static final class style    { public static final int Enfoque = 0x7f060000; }
    public static final class id {
        public static final int nombre = 0x7f070003;
        public static final int codigo = 0x7f070004;
        public static final int unirme = 0x7f070006;
        public static final int error  = 0x7f070005;
        public static final int clase  = 0x7f07000d;
        public static final int titulo = 0x7f07000a;
        public static final int detalle = 0x7f07000b;
        public static final int hora   = 0x7f07000f;
        public static final int cambiar = 0x7f070011;
        public static final int vidrio  = 0x7f070000;
        public static final int cabecera = 0x7f070001;
        public static final int registro = 0x7f070002;
        public static final int tarjeta  = 0x7f070008;
        public static final int candado  = 0x7f070009;
        public static final int estado   = 0x7f070007;
        public static final int bloqueClase = 0x7f07000c;
        public static final int bloqueHora  = 0x7f07000e;
        public static final int advertencia = 0x7f070010;
        public static final int actualizaciones = 0x7f070012;
        public static final int actVersion = 0x7f070013;
        public static final int actEstado  = 0x7f070014;
        public static final int actBoton   = 0x7f070015;
    }
    public static final class attr {}
}
