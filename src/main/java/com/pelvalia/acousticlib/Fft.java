package com.pelvalia.acousticlib;

public class Fft {

    // Compute the FFT of x[], assuming its length is a power of 2
    public static Complex[] fft(Complex[] x) {
        Complex[] y;

        int N = x.length;

        // base case
        if (N == 1) {
            y = new Complex[1];
            y[0] = x[0];
            return y;
        } else if (N % 2 != 0) {
            // Any odd length above 1 fails at some level of the recursion, such as 6 at its half
            // of 3.
            throw new  RuntimeException("N is not a power of 2");
        } else {

            // fft of even terms
            Complex[] q = new Complex[N / 2];
            // q is reused for the odd terms because the recursive results come back in new arrays.
            for (int k = 0; k < N / 2; k++) q[k] = x[2 * k];
            Complex[] q0 = fft(q);

            // fft of odd terms
            for (int k = 0; k < N / 2; k++) q[k] = x[2 * k + 1];
            Complex[] q1 = fft(q);

            // combine
            y = new Complex[N];
            for (int k = 0; k < N / 2; k++) {
                // wk = e^(-2πik/N); for N=4 and k=1 this is -i.
                double kth = -2 * k * Math.PI / N;
                Complex wk = new Complex(Math.cos(kth), Math.sin(kth));
                y[k]       = q0[k].add(wk.multiply(q1[k]));
                y[k + N/2] = q0[k].subtract(wk.multiply(q1[k]));
            }
            return y;
        }
    }
}
