package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import RalreTec.RalreTec_2;

/**
 * 
 * NeuralNet: a net of GNU Backgammon's form (one hidden layer, logistic units),
 * read from a resource and evaluated in fixed point with 22 fractional bits.
 * 
 */
final class NeuralNet {
    private static final long ONE = 1L << 22;
    private static final long LN2 = 2907271L;

    private int inputCount, hiddenCount, outputCount;
    private long betaHidden, betaOutput;
    private long[] hiddenWeights, outputWeights, hiddenThresholds, outputThresholds;
    private long[] hidden;

    /**
     * 
     * @param resource the net's file: ints cInput, cHidden, cOutput, then betaHidden, betaOutput,
     * the hidden weights (input-major), the output weights and the hidden and output thresholds,
     * each with 16 fractional bits.
     * 
     */
    public NeuralNet(String resource) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
        try {
            inputCount = in.readInt();
            hiddenCount = in.readInt();
            outputCount = in.readInt();
            betaHidden = readFixed(in);
            betaOutput = readFixed(in);
            hiddenWeights = new long[inputCount * hiddenCount];
            outputWeights = new long[outputCount * hiddenCount];
            hiddenThresholds = new long[hiddenCount];
            outputThresholds = new long[outputCount];
            hidden = new long[hiddenCount];
            for (int i = 0; i < hiddenWeights.length; ++i) {
                hiddenWeights[i] = readFixed(in);
                if (i % (hiddenWeights.length / 10) == 0) {
                    RalreTec_2.setProgress((byte) (i * 100L / hiddenWeights.length));
                }
            }
            for (int i = 0; i < outputWeights.length; ++i) {
                outputWeights[i] = readFixed(in);
            }
            for (int i = 0; i < hiddenCount; ++i) {
                hiddenThresholds[i] = readFixed(in);
            }
            for (int i = 0; i < outputCount; ++i) {
                outputThresholds[i] = readFixed(in);
            }
            in.close();
            RalreTec_2.setProgress((byte) 100);
        } catch (IOException e) {
            throw new RuntimeException(resource);
        }
    }

    private static long readFixed(DataInputStream in) throws IOException {
        return ((long) in.readInt()) << 6;
    }

    /**
     * 
     * @return e^-x for x >= 0, both with 22 fractional bits
     * 
     */
    private static long expMinus(long x) {
        long halvings = x / LN2;
        if (halvings > 40) {
            return 0L;
        }
        long rest = x - halvings * LN2;
        long term = ONE;
        long sum = ONE;
        for (int k = 1; k < 9; ++k) {
            term = -(term * rest >> 22) / k;
            sum += term;
        }
        return sum >> halvings;
    }

    /**
     * 
     * @return 1 / (1 + e^-x), with 22 fractional bits
     * 
     */
    private static long sigmoid(long x) {
        if (x < 0) {
            return ONE - sigmoid(-x);
        }
        return (ONE << 22) / (ONE + expMinus(x));
    }

    /**
     * 
     * @param inputs the net's inputs, with 22 fractional bits
     * @return the outputs: win, win gammon, win backgammon, lose gammon, lose backgammon
     * 
     */
    public long[] evaluate(long[] inputs) {
        for (int j = 0; j < hiddenCount; ++j) {
            hidden[j] = hiddenThresholds[j];
        }
        for (int i = 0; i < inputCount; ++i) {
            long input = inputs[i];
            if (input != 0L) {
                int row = i * hiddenCount;
                for (int j = 0; j < hiddenCount; ++j) {
                    hidden[j] += input == ONE ? hiddenWeights[row + j] : hiddenWeights[row + j] * input >> 22;
                }
            }
        }
        for (int j = 0; j < hiddenCount; ++j) {
            hidden[j] = sigmoid(betaHidden * hidden[j] >> 22);
        }
        long[] outputs = new long[outputCount];
        for (int k = 0; k < outputCount; ++k) {
            long sum = outputThresholds[k];
            for (int j = 0; j < hiddenCount; ++j) {
                sum += outputWeights[k * hiddenCount + j] * hidden[j] >> 22;
            }
            outputs[k] = sigmoid(betaOutput * sum >> 22);
        }
        return outputs;
    }
}
