/* The README's example model: scales its input by a parameter and counts its steps. */
float speed;
int gain;
float scaled;
int steps;

void model_step(void) {
    scaled = speed * gain;
    steps++;
}
